package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.ChatStateEntity

@Dao
interface ChatStateDao {
    @Query("SELECT * FROM chat_state WHERE chat_id = :chatId LIMIT 1")
    suspend fun get(chatId: String): ChatStateEntity?

    @Query("SELECT * FROM chat_state WHERE chat_id = :chatId LIMIT 1")
    fun observe(chatId: String): Flow<ChatStateEntity?>

    /**
     * REPLACE overwrites every cursor as given. Unlike the advance methods, this can move them
     * backwards.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: ChatStateEntity)

    /** Advance the read cursor monotonically — never moves it back on out-of-order acks. */
    @Query(
        "UPDATE chat_state SET last_read_seq = MAX(last_read_seq, :seq) " +
            "WHERE chat_id = :chatId",
    )
    suspend fun advanceLastReadSeq(chatId: String, seq: Long)

    @Query(
        "UPDATE chat_state SET last_delivered_seq = MAX(last_delivered_seq, :seq) " +
            "WHERE chat_id = :chatId",
    )
    /**
     * SQLite's two-argument MAX returns NULL if either side is NULL, so a NULL cursor stays NULL.
     * Without a row, nothing changes.
     */
    suspend fun advanceLastDeliveredSeq(chatId: String, seq: Long)

    @Query(
        "UPDATE chat_state SET min_cached_seq = CASE " +
            "WHEN min_cached_seq IS NULL OR min_cached_seq <= 0 THEN :seq ELSE MIN(min_cached_seq, :seq) END " +
            "WHERE chat_id = :chatId",
    )
    /**
     * Only lowers the floor of the cached range. With 40 stored, 25 gives 25, and a later 30 keeps
     * 25. A NULL floor takes the first seq as is, and so does 0, which a new row starts with.
     */
    suspend fun widenCachedRange(chatId: String, seq: Long)

    @Query("UPDATE chat_state SET has_more_history = :hasMore WHERE chat_id = :chatId")
    suspend fun setHasMoreHistory(chatId: String, hasMore: Boolean)

    @Query("DELETE FROM chat_state WHERE chat_id = :chatId")
    suspend fun delete(chatId: String)
}
