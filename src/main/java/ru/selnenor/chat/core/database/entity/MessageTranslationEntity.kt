package ru.selnenor.chat.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Cached translation of one message into one target language; message id and target language
 * together are the key. The text is stored in the `text` column and the write time in
 * `created_at`.
 */
@Entity(
    tableName = "message_translations",
    primaryKeys = ["message_id", "target_lang"],
)
data class MessageTranslationEntity(
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "target_lang") val targetLang: String,
    @ColumnInfo(name = "text") val translatedText: String,
    @ColumnInfo(name = "source_lang") val sourceLang: String? = null,
    @ColumnInfo(name = "created_at", defaultValue = "0") val updatedAt: Long = 0L,
) {
    /** The translated text, as read by the chat screen. */
    val translation: String get() = translatedText
}
