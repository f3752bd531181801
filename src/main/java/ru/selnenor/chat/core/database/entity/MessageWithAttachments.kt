package ru.selnenor.chat.core.database.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A message row with its attachments and its reactions, both matched on the message's rowId.
 * Either list is empty when the message has none.
 */
data class MessageWithAttachments(
    @Embedded val message: MessageEntity,
    @Relation(parentColumn = "rowId", entityColumn = "message_row_id")
    val attachments: List<AttachmentEntity>,
    @Relation(parentColumn = "rowId", entityColumn = "message_row_id")
    val reactions: List<MessageReactionEntity>,
)
