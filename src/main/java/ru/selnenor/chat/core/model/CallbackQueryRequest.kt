package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/** Запрос callback query. */
data class CallbackQueryRequest(
    @SerializedName("bot_id") val botId: String,
    @SerializedName("message_id") val messageId: String,
    @SerializedName("room_id") val roomId: String,
    val data: String
)
