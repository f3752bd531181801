/*
 * Describes one emoji reaction by a user to a message; Gson maps the snake_case keys, and only
 * userName may be null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class MessageReaction(
    val id: String,
    @SerializedName("message_id") val messageId: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("user_name") val userName: String? = null,
    val emoji: String,
    @SerializedName("created_at") val createdAt: String,
)
