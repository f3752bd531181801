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

    /**
     * Drops the queued send of the message with client id [clientMessageId], so a retry or a
     * dismissal does not send it twice. Other operations stay queued.
     */
    suspend fun deleteOperation(clientMessageId: String) {
        outboxDao.getAll()
            .filter { (OutboxOperation.decode(it, gson) as? OutboxOperation.SendMessage)?.clientMessageId == clientMessageId }
            .forEach { outboxDao.deleteById(it.id) }
    }
}
