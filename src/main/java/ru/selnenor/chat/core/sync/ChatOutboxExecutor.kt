package ru.selnenor.chat.core.sync

import java.io.IOException
import ru.selnenor.chat.core.api.ChatHttpException
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.AddReactionResult
import ru.selnenor.chat.core.repository.ChatRepository

/**
 * Default executor bound to [ChatRepository]'s per-op methods.
 *
 * Contract with [ru.selnenor.chat.core.api.ChatHttpException]:
 * - 2xx → [Result.success].
 * - Transient HTTP → [Result.failure]; once attempts are exhausted the
 *   processor fires [onPermanentFailure].
 * - Permanent HTTP → [Result.success] (op is dropped, not
 *   retried). For [OutboxOperation.SendMessage] the pending row is
 *   marked as send-failed so the UI surfaces the broken message.
 *
 * [IOException] is returned as [Result.failure] for network errors.
 */
class ChatOutboxExecutor(
    private val chatRepository: ChatRepository,
    private val messageWriter: MessageWriter,
    private val logger: ChatCoreLogger
) : OutboxExecutor {

    override suspend fun execute(op: OutboxOperation): Result<Unit> = when (op) {
        is OutboxOperation.SendMessage -> executeSend(op)
        is OutboxOperation.ReadUpTo ->
            classifyDroppable("read_up_to") {
                chatRepository.markAsRead(op.roomId, op.messageId)
            }
        is OutboxOperation.ReactionPut -> executeReactionPut(op)
        is OutboxOperation.ReactionRemove ->
            classifyDroppable("reaction_remove") {
                chatRepository.removeReaction(op.roomId, op.messageId, op.emoji)
            }
        is OutboxOperation.ReactionsMarkSeen ->
            classifyDroppable("reactions_mark_seen") {
                chatRepository.markReactionViews(op.roomId, op.messageIds)
            }
    }

    override suspend fun onPermanentFailure(op: OutboxOperation) {
        // Only SendMessage has a pending row to flag; other op types end here without marking or
        // logging.
        if (op !is OutboxOperation.SendMessage) return
        // A failure while marking the row is ignored; the event is logged either way.
        runCatching { messageWriter.markSendFailed(op.clientMessageId) }
        // Client ids are cut to their first 8 characters in every log line of this class.
        logger.e(
            TAG,
            "event=outbox_send_marked_failed client_id=${op.clientMessageId.take(8)} reason=attempts_exhausted"
        )
    }

    private suspend fun executeSend(op: OutboxOperation.SendMessage): Result<Unit> {
        val result = chatRepository.sendMessage(
            roomId = op.roomId,
            content = op.content,
            replyToId = op.replyToId,
            clientMessageId = op.clientMessageId,
            mentionEntities = op.entities,
            silent = op.silent
        )
        if (result.isSuccess) {
            logger.i(
                TAG,
                "event=outbox_send_applied client_id=${op.clientMessageId.take(8)} " +
                    "room_id=${op.roomId} server_id=${result.getOrNull()?.id?.take(8)}"
            )
            // The sent message returned by the repository is used only for the log above; the
            // processor gets Unit.
            return Result.success(Unit)
        }
        val throwable = result.exceptionOrNull()
        // Transient: IOException (network) or transient ChatHttpException →
        // return failure so the processor schedules the next attempt.
        when (throwable) {
            is IOException -> return Result.failure(throwable)
            is ChatHttpException -> {
                // Only isTransient decides between retry and drop; the status code itself is only
                // logged.
                if (throwable.isTransient) return Result.failure(throwable)
                // Permanent HTTP → persist an error indicator on the
                // pending row.
                runCatching { messageWriter.markSendFailed(op.clientMessageId) }
                logger.e(
                    TAG,
                    "event=outbox_send_marked_failed client_id=${op.clientMessageId.take(8)} reason=http_${throwable.code}"
                )
                // Do NOT retry a permanent 4xx. The executor returns
                // success so the processor removes from outbox; the
                // pending row already shows the failure.
                return Result.success(Unit)
            }
            else -> {
                // Unknown throwable is returned as a failure.
                return Result.failure(throwable ?: IllegalStateException("send failed without exception"))
            }
        }
    }

    private suspend fun executeReactionPut(op: OutboxOperation.ReactionPut): Result<Unit> =
        when (val r = chatRepository.addReaction(op.roomId, op.messageId, op.emoji)) {
            is AddReactionResult.Success -> Result.success(Unit)
            // Returning success removes the op from the outbox, so the reaction is never retried.
            AddReactionResult.PremiumRequired -> {
                // Premium gate mid-sync — drop with a breadcrumb.
                logger.w(TAG, "event=outbox_op_dropped type=reaction_put reason=premium_required")
                Result.success(Unit)
            }
            is AddReactionResult.Error -> {
                val t = r.throwable
                // Only a network IOException is retried; every other error, whatever its HTTP
                // code, drops the reaction so the outbox does not keep replaying it.
                if (t is IOException) Result.failure(t)
                else {
                    // The message is capped at 120 characters and logged as empty when null.
                    logger.w(TAG, "event=outbox_op_dropped type=reaction_put err=${(t.message ?: "").take(120)}")
                    Result.success(Unit)
                }
            }
        }

    /**
     * Read-receipt / reaction-remove / reaction-seen share the same
     * semantics: transient network → failure; any other throwable →
     * drop with `event=outbox_op_dropped`. This treats a Result.failure
     * whose cause is IOException as transient and everything else as
     * permanent-drop.
     */
    private suspend fun classifyDroppable(
        opName: String,
        call: suspend () -> Result<Unit>
    ): Result<Unit> {
        // runCatching makes a thrown exception take the same path as a returned Result.failure, so
        // a throwing call is classified instead of escaping to the processor.
        val r = runCatching { call() }.getOrElse { Result.failure(it) }
        // Returned unchanged, since a success already carries Unit.
        if (r.isSuccess) return r
        val t = r.exceptionOrNull()
        // Only IOException is retried; any other failure, including a transient ChatHttpException,
        // ends here as a dropped op.
        if (t is IOException) return Result.failure(t)
        logger.w(TAG, "event=outbox_op_dropped type=$opName err=${(t?.message ?: "").take(120)}")
        return Result.success(Unit)
    }

    private companion object {
        const val TAG = "ChatOutboxExec"
    }
}
