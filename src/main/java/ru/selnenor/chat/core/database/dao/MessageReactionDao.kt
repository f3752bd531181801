/*
 * Room queries for reactions attached to a message by message_row_id, with single-key deletes by
 * user and emoji or by server id.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.MessageReactionEntity

@Dao
interface MessageReactionDao {

    /**
     * Results come in no set order because the query has no ORDER BY.
     */
    @Query("SELECT * FROM message_reaction WHERE message_row_id = :messageRowId")
    suspend fun getByMessageRowId(messageRowId: Long): List<MessageReactionEntity>

    @Query("SELECT * FROM message_reaction WHERE message_row_id = :messageRowId")
    fun observeByMessageRowId(messageRowId: Long): Flow<List<MessageReactionEntity>>

    /**
     * REPLACE replaces any conflicting row, and the returned value is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(reaction: MessageReactionEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(reactions: List<MessageReactionEntity>): List<Long>

    /**
     * Removes only the reaction matching the message, user and emoji together.
     */
    @Query("DELETE FROM message_reaction WHERE message_row_id = :messageRowId AND user_id = :userId AND emoji = :emoji")
    suspend fun deleteByUserEmoji(messageRowId: Long, userId: String, emoji: String)

    @Query("DELETE FROM message_reaction WHERE message_row_id = :messageRowId")
    suspend fun deleteByMessageRowId(messageRowId: Long)

    /**
     * A null serverId matches no row, because "= NULL" is never true in SQL.
     */
    @Query("DELETE FROM message_reaction WHERE server_id = :serverId")
    suspend fun deleteByServerId(serverId: String?)
}
