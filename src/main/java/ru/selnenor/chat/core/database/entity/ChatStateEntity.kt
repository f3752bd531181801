/*
 * Room row per chat id holding read, delivered and cached sequence numbers, each zero by default,
 * plus a more-history flag that starts true.
 */
package ru.selnenor.chat.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_state")
data class ChatStateEntity(
    @PrimaryKey val chatId: String,
    val lastReadSeq: Long = 0,
    val lastDeliveredSeq: Long = 0,
    val oldestCachedSeq: Long = 0,
    val newestCachedSeq: Long = 0,
    val hasMoreHistory: Boolean = true,
)
