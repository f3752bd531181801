/*
 * Room row for one chat folder, keyed by a string id; the included chat ids and types are kept as
 * JSON array text, defaulting to an empty array.
 */
package ru.selnenor.chat.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_folders")
data class ChatFolderEntity(
    @PrimaryKey val id: String,
    val name: String,
    val emoji: String? = null,
    val orderIndex: Int = 0,
    val includeChatIdsJson: String = "[]",
    val includeTypesJson: String = "[]",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
