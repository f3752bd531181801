package ru.selnenor.chat.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One user preference as a key-value pair. The key is the primary key, so writing a key again
 * replaces its value.
 */
@Entity(tableName = "user_prefs")
data class UserPrefEntity(
    @PrimaryKey val key: String,
    val value: String,
)
