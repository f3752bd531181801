/*
 * Room row per chat id holding a nullable oldest timestamp string and a done flag that starts
 * false.
 */
package ru.selnenor.chat.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_prefetch_state")
data class ChatPrefetchStateEntity(
    @PrimaryKey val chatId: String,
    val oldestTs: String?,
    val done: Boolean = false,
)
