/*
 * Request body for sending a chat message; Gson writes the annotated fields under snake_case JSON
 * keys.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Only content is required; every other field defaults to null or false.
 */
data class SendMessageRequest(
    val content: String,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("media_type") val mediaType: String? = null,
    @SerializedName("reply_to_id") val replyToId: String? = null,
    @SerializedName("client_id") val clientId: String? = null,
    val entities: List<MessageEntity>? = null,
    val silent: Boolean = false,
)
