package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/** Сущность форматирования внутри текста сообщения. */
data class MessageEntity(
    val type: String,
    val offset: Int,
    val length: Int,
    val url: String? = null,
    @SerializedName("user_id") val userId: String? = null,
)
