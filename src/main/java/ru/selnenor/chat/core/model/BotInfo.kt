package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/** Модели для ботов. */
data class BotInfo(
    val id: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("owner_id") val ownerId: String,
    val username: String,
    val token: String,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("chat_room_id") val chatRoomId: String? = null
)
