package ru.selnenor.chat.core.repository

/**
 * Change of the read receipt visibility in a room.
 */
data class ReadReceiptVisibilityEvent(
    val roomId: String,
    val hidden: Boolean,
    val lastReadSeq: Long,
)
