package ru.selnenor.chat.core.model

/**
 * A message queued to be sent to a room at [scheduledAtMs].
 */
data class ScheduledMessage(
    val id: String,
    val roomId: String,
    val senderId: String,
    val senderName: String = "",
    val clientId: String? = null,
    val content: String,
    val replyToMessageId: String? = null,
    val replyToSenderId: String? = null,
    val replyToSenderName: String? = null,
    val replyToContent: String? = null,
    // Media fields stored flattened
    val mediaUrl: String? = null,
    val mediaType: String? = null,
    val mediaFileName: String? = null,
    val mediaMimeType: String? = null,
    val mediaFileSize: Long = 0,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val mediaBlurHash: String? = null,
    val mediaThumbUrl: String? = null,
    // Serialized entities (JSON string)
    val entitiesJson: String? = null,
    val scheduledAtMs: Long,
    val status: String = "pending",
    val createdAtMs: Long = 0,
    val updatedAtMs: Long = 0
)
