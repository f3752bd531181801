/*
 * Details of a message being replied to, with snake_case JSON keys; senderName may be null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class ReplyInfo(
    @SerializedName("message_id") val messageId: String,
    @SerializedName("sender_id") val senderId: String,
    @SerializedName("sender_name") val senderName: String? = null,
    val content: String
)
