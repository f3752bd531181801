/*
 * Room row holding one unsent text draft per chat, keyed by chatId, with an update timestamp.
 */
package ru.selnenor.chat.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_drafts")
data class ChatDraftEntity(
    @PrimaryKey val chatId: String,
    val text: String,
    val updatedAt: Long = 0L,
)
