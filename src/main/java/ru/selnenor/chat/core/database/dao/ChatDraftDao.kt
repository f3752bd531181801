/*
 * Room queries for per-chat drafts, read one at a time or observed newest first.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.ChatDraftEntity

@Dao
interface ChatDraftDao {
    /**
     * Returns null when the chat has no draft.
     */
    @Query("SELECT * FROM chat_draft WHERE chat_id = :chatId")
    suspend fun get(chatId: String): ChatDraftEntity?

    @Query("SELECT * FROM chat_draft ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<ChatDraftEntity>>

    /**
     * Replaces any stored row that conflicts on a key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(draft: ChatDraftEntity)

    /**
     * Deleting a chat that has no draft is not an error.
     */
    @Query("DELETE FROM chat_draft WHERE chat_id = :chatId")
    suspend fun delete(chatId: String)
}
