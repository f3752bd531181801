package ru.selnenor.chat.core.sync

import com.google.gson.Gson
import ru.selnenor.chat.core.database.dao.OutboxDao
import ru.selnenor.chat.core.database.entity.OutboxEntity

/** Persists write operations in the outbox. */
class ChatOutbox(
    private val outboxDao: OutboxDao,
    private val gson: Gson = Gson(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Notifies that new work exists. */
    private val kick: () -> Unit = {},
) {
    // Returns the id the DAO assigned to the inserted row.
    suspend fun enqueue(op: OutboxOperation): Long {
        val id = outboxDao.insert(
            OutboxEntity(
                operationType = op.operationType,
                payloadJson = op.encodePayload(gson),
                createdAtMs = clock(),
            ),
        )
        // Kick after the insert returns, so woken workers can already see the new row.
        kick()
        return id
    }

    // Only send_message rows count; other operation types are ignored.
    suspend fun hasPendingSends(): Boolean =
        outboxDao.countActiveByType("send_message") > 0
}
