/*
 * Room data access for cached message translations keyed by message id and target language. Batch
 * lookups and per-message or per-language flows read them, upsert writes or replaces one, and
 * deleteAllForMessage drops every language for a message at once.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.MessageTranslationEntity

@Dao
interface MessageTranslationDao {

    @Query("SELECT * FROM message_translations WHERE messageId IN (:messageIds) AND targetLang = :targetLang")
    suspend fun getForMessages(messageIds: List<String>, targetLang: String): List<MessageTranslationEntity>

    /**
     * Emits null while no translation exists for the pair, and emits again when the table changes.
     */
    @Query("SELECT * FROM message_translations WHERE messageId = :messageId AND targetLang = :targetLang")
    fun observeForMessage(messageId: String, targetLang: String): Flow<MessageTranslationEntity?>

    @Upsert
    suspend fun upsert(translation: MessageTranslationEntity)

    @Query("SELECT * FROM message_translations WHERE targetLang = :targetLang")
    fun observeAllByTarget(targetLang: String): Flow<List<MessageTranslationEntity>>

    @Query("DELETE FROM message_translations WHERE messageId = :messageId")
    suspend fun deleteAllForMessage(messageId: String)
}
