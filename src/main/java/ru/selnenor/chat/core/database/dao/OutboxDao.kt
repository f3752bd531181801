package ru.selnenor.chat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ru.selnenor.chat.core.database.entity.OutboxEntity

@Dao
interface OutboxDao {

    @Insert
    suspend fun insert(entity: OutboxEntity): Long

    /**
     * Only pending rows whose nextRetryAt has passed are returned. Restart jobs come back only when
     * type is exactly 'restart'. A null type matches other job types but never restart, because
     * comparing null yields null. Failed rows are never returned, so the worker cannot pick the
     * same unclaimable row again and again. One row, oldest first.
     */
    @Query(
        "SELECT * FROM outbox " +
        "WHERE nextRetryAt <= :now AND status = 'pending'" +
        "  AND (:type IS NULL OR jobType = :type)" +
        "  AND (:type = 'restart' OR jobType != 'restart') " +
        "ORDER BY createdAt ASC LIMIT 1"
    )
    suspend fun nextReady(now: Long, type: String?): OutboxEntity?

    @Query("SELECT COUNT(*) FROM outbox WHERE status != 'failed'")
    fun observePendingCount(): Flow<Int>

    // Current time in milliseconds is taken from SQLite itself.
    @Query(
        "SELECT COUNT(*) FROM outbox WHERE status != 'failed' " +
        "AND (jobType != 'restart' OR nextRetryAt <= CAST(strftime('%s', 'now') AS INTEGER) * 1000)"
    )
    /**
     * A restart job counts only once its retry time has passed. strftime gives whole seconds, so
     * the threshold moves in steps of 1000 ms.
     */
    fun observePendingReadyCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM outbox WHERE status != 'failed' AND jobType = :type")
    suspend fun countActiveByType(type: String): Int

    /**
     * Returns how many rows were put back to pending.
     */
    @Query("UPDATE outbox SET status = 'pending' WHERE status = 'in_flight'")
    suspend fun resetInFlight(): Int

    /**
     * Returns 1 only if the row was still pending. With 0, another worker took it or its status
     * changed, so the caller must not run it.
     */
    @Query("UPDATE outbox SET status = 'in_flight' WHERE id = :id AND status = 'pending'")
    suspend fun claim(id: Long): Int

    @Query(
        "UPDATE outbox SET status = 'pending', attempts = :attempts, " +
        "lastError = :lastError, nextRetryAt = :nextRetryAt WHERE id = :id"
    )
    suspend fun markPendingAgain(id: Long, attempts: Int, lastError: String, nextRetryAt: Long)

    @Query(
        "UPDATE outbox SET status = 'failed', attempts = :attempts, lastError = :lastError " +
        "WHERE id = :id"
    )
    suspend fun markFailed(id: Long, attempts: Int, lastError: String)

    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Brings every future retry forward to now so it becomes due at once. Rows already due keep
     * their earlier time.
     */
    @Query("UPDATE outbox SET nextRetryAt = :now WHERE nextRetryAt > :now")
    suspend fun resetRetryWindows(now: Long)

    /**
     * Pending and in-flight rows of the type can be returned, failed ones are skipped: a failed
     * row can never be claimed again, so returning it would stall the queue behind it.
     */
    @Query("SELECT * FROM outbox WHERE jobType = :type AND status != 'failed' ORDER BY createdAt ASC LIMIT 1")
    suspend fun oldestPending(type: String): OutboxEntity?

    @Query("SELECT * FROM outbox ORDER BY createdAt ASC")
    suspend fun getAll(): List<OutboxEntity>
}
