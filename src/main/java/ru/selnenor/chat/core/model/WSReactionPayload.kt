/*
 * One user's emoji reaction on a room message, with a free-form action string and an optional user
 * name.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class WSReactionPayload(
    @SerializedName("room_id") val roomId: String,
    @SerializedName("message_id") val messageId: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("user_name") val userName: String? = null,
    val emoji: String,
    val action: String
)
