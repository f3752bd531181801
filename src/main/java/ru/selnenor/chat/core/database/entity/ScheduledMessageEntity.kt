package ru.selnenor.chat.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Scheduled message with its reply and media details; [status] starts as "pending".
 */
@Entity(tableName = "scheduled_messages")
data class ScheduledMessageEntity(
    @PrimaryKey val id: String,
    val roomId: String,
    val senderId: String,
    val senderName: String = "",
    val clientId: String? = null,
    val content: String = "",
    val replyToMessageId: String? = null,
    val replyToSenderId: String? = null,
    val replyToSenderName: String? = null,
    val replyToContent: String? = null,
    val mediaUrl: String? = null,
    val mediaType: String? = null,
    val mediaFileName: String? = null,
    val mediaMimeType: String? = null,
    val mediaFileSize: Long = 0,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val mediaBlurHash: String? = null,
    val mediaThumbUrl: String? = null,
    val entitiesJson: String? = null,
    val scheduledAt: Long,
    val status: String = "pending",
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
