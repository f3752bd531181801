package ru.selnenor.chat.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single-row table holding the gateway resume state: last acknowledged sequence,
 * session id and resume gateway URL.
 */
@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    val lastAckSeq: Long = 0,
    val sessionId: String? = null,
    val resumeGatewayUrl: String? = null,
    val updatedAt: Long = 0
) {
    companion object {
        /**
         * Default key for rows built without an explicit id, so they all share the one primary
         * key.
         */
        const val SINGLETON_ID = 0
    }
}
