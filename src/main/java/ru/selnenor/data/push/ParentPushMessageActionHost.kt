package ru.selnenor.data.push

import java.util.UUID
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.database.entity.MessageEntity
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.sync.ChatOutbox
import ru.selnenor.chat.core.sync.OutboxOperation
import ru.selnenor.data.TokenManager
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.notification.PushMessageActionHost

/**
 * Parent's `PushMessageActionHost` impl — wires the lib's
 * inline-reply + mark-as-read intents into the local chat
 * surfaces (`MessageWriter`, `ChatOutbox`, `ChatRepository`).
 *
 * The reply path:
 *   - Insert a pending-send row into `messages`
 *   - Enqueue a `SendMessage` op for the outbox
 *   - On enqueue failure, mark the pending row as failed
 *
 * The mark-read path:
 *   - Reset the local unread count
 *   - Enqueue `ReadUpTo` for the given message, or fall back
 *     to `markAsRead(chatId)` when no message id is known.
 *
 * Both paths log with `sendToServer = "Y"`.
 */
class ParentPushMessageActionHost(
    private val messageWriter: MessageWriter,
    private val chatOutbox: ChatOutbox,
    private val chatRepository: ChatRepository,
    private val tokenManager: TokenManager,
    private val log: LogCollector,
) : PushMessageActionHost {

    override suspend fun sendChatReply(roomId: String, text: String): Boolean {
        // A missing user id, or a failed lookup, gives an empty sender id, and the reply is still
        // queued.
        val myUserId = runCatching { tokenManager.getUserIdSync() }.getOrNull().orEmpty()
        // One client id links the pending row to the outbox operation, so a failed enqueue marks
        // that same row failed.
        val clientId = UUID.randomUUID().toString()
        // An insert failure is only logged; the enqueue still runs, so the reply may be sent with
        // no local row.
        runCatching {
            messageWriter.insertPendingSend(
                MessageEntity(
                    clientId = clientId,
                    serverId = null,
                    chatId = roomId,
                    senderId = myUserId,
                    senderName = null,
                    body = text,
                    createdAt = System.currentTimeMillis(),
                    serverSeq = Long.MAX_VALUE,
                    status = MessageEntity.STATUS_SENDING,
                ),
            )
        }.onFailure { e ->
            log.w(TAG, "event=push_reply_pending_insert_failed room_id=${roomId} type=${e::class.java.simpleName}", sendToServer = "Y")
        }
        // The result reflects only the enqueue; a failed markSendFailed is swallowed.
        return runCatching {
            chatOutbox.enqueue(
                ru.selnenor.chat.core.sync.OutboxOperation.SendMessage(
                    roomId = roomId,
                    clientMessageId = clientId,
                    content = text,
                ),
            )
        }.onSuccess {
            // Logs a client id prefix and the text length, never the text.
            log.iNow(TAG, "event=push_reply_enqueued room_id=${roomId} client_id=${clientId.take(8)} length=${text.length}", sendToServer = "Y")
        }.onFailure { e ->
            runCatching { messageWriter.markSendFailed(clientId) }
            log.w(TAG, "event=push_reply_enqueue_failed room_id=${roomId} client_id=${clientId.take(8)}", sendToServer = "Y")
        }.isSuccess
    }

    override suspend fun markChatRead(roomId: String, latestMessageId: String?): Boolean {
        // Locally drop the unread state first.
        runCatching { messageWriter.setUnreadCount(roomId, 0) }
        // A failed unread reset is ignored. A null or blank id falls back to markAsRead, which
        // counts only if it neither throws nor returns a failed result.
        val ok = if (latestMessageId.isNullOrBlank()) {
            // No message id from the push payload. Fall back to the
            // repository's `markAsRead`.
            runCatching { chatRepository.markAsRead(roomId) }.getOrNull()?.isSuccess == true
        } else {
            runCatching {
                chatOutbox.enqueue(
                    ru.selnenor.chat.core.sync.OutboxOperation.ReadUpTo(
                        roomId = roomId,
                        messageId = latestMessageId,
                    ),
                )
            }.isSuccess
        }
        // Logged whether or not the read succeeded.
        log.iNow(
            TAG,
            "event=push_mark_read room_id=${roomId} message_id=${latestMessageId?.take(8) ?: "none"} ok=${ok}",
            sendToServer = "Y",
        )
        return ok
    }

    private companion object {
        const val TAG = "PushMsgAction"
    }
}
