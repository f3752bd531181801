/*
 * Room access to scheduled messages grouped by chatId, queried as roomId. Flows list a room's
 * items ordered by firstSchedule or count them, and replaceByRoom swaps a room's whole set inside
 * one transaction, so observers never see it half deleted.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.ScheduledMessageEntity

@Dao
interface ScheduledMessageDao {

    @Query("SELECT * FROM scheduled_messages WHERE chatId = :roomId ORDER BY firstSchedule ASC")
    fun observeByRoom(roomId: String): Flow<List<ScheduledMessageEntity>>

    @Query("SELECT * FROM scheduled_messages WHERE id = :id")
    suspend fun getById(id: String): ScheduledMessageEntity?

    @Upsert
    suspend fun upsert(entity: ScheduledMessageEntity)

    @Query("SELECT COUNT(*) FROM scheduled_messages WHERE chatId = :roomId")
    fun observeCountByRoom(roomId: String): Flow<Int>

    @Upsert
    suspend fun upsertAll(items: List<ScheduledMessageEntity>)

    @Query("DELETE FROM scheduled_messages WHERE chatId = :roomId")
    suspend fun deleteByRoom(roomId: String)

    /**
     * Deleting first removes items absent from the new list, and the upsert then writes the rest.
     * An empty list simply clears the room.
     */
    @Transaction
    suspend fun replaceByRoom(roomId: String, items: List<ScheduledMessageEntity>) {
        deleteByRoom(roomId)
        upsertAll(items)
    }

    @Query("SELECT * FROM scheduled_messages WHERE chatId = :roomId")
    suspend fun getByRoom(roomId: String): List<ScheduledMessageEntity>

    @Query("DELETE FROM scheduled_messages WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM scheduled_messages")
    suspend fun deleteAll()
}
