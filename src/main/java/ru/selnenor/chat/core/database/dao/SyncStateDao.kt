/*
 * Room access to a single sync-state row, id 0 by default, holding the session id, resume URL and
 * last acknowledged sequence.
 */
package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.SyncStateEntity

@Dao
interface SyncStateDao {

    @Query("SELECT * FROM sync_state WHERE id = :id")
    suspend fun get(id: Int = 0): SyncStateEntity?

    @Query("SELECT * FROM sync_state WHERE id = :id")
    fun observe(id: Int = 0): Flow<SyncStateEntity?>

    @Upsert
    suspend fun upsert(state: SyncStateEntity)

    /**
     * Updates only an existing row: with no row yet, nothing changes, so upsert must create it
     * first.
     */
    @Query("UPDATE sync_state SET sessionId = :sessionId, resumeUrl = :resumeUrl, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSession(sessionId: String, resumeUrl: String, updatedAt: Long, id: Int = 0)

    /**
     * MAX keeps lastAckSeq from moving backwards: an ack of 40 after 42 leaves 42.
     */
    @Query("UPDATE sync_state SET lastAckSeq = MAX(lastAckSeq, :seq), updatedAt = :updatedAt WHERE id = :id")
    suspend fun advanceLastAckSeq(seq: Long, updatedAt: Long, id: Int = 0)
}
