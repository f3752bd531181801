/*
 * Reads and replaces the prefetch state row for each chat.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ru.selnenor.chat.core.database.entity.ChatPrefetchStateEntity

@Dao
interface ChatPrefetchStateDao {
    /**
     * Returns null until a state has been stored for the chat.
     */
    @Query("SELECT * FROM chat_prefetch_state WHERE chat_id = :chatId LIMIT 1")
    suspend fun get(chatId: String): ChatPrefetchStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: ChatPrefetchStateEntity)
}
