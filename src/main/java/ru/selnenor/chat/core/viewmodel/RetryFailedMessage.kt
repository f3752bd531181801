package ru.selnenor.chat.core.viewmodel

import kotlin.text.take
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.util.buildMentionEntities

/**
 * Re-queue a failed message to the outbox. Resets the UI status to
 * `sending` immediately so the spinner shows, then enqueues the send
 * through the outbox path with reason `manual_retry`.
 */
internal suspend fun retryFailedMessage(
    model: BaseChatDetailViewModel,
    roomId: String,
    messageId: String,
    msg: Message,
    state: BaseChatDetailUiState,
) {
    model.logBase("iNow", "event=failed_msg_retry room_id=$roomId client_id=${messageId.take(8)}")
    // This step is best-effort. A null writer or a thrown error must not block the UI reset and
    // re-enqueue below.
    runCatching { model.messageWriter?.markSendRetrying(messageId) }
    model._uiState.value = model._uiState.value.copy(
        messages = model._uiState.value.messages.map {
            // Only the matching message changes to sending; the others keep their status.
            if (it.id == messageId) it.copy(status = "sending") else it
        },
    )
    val mentionEntities = buildMentionEntities(msg.content, state.members)
    model.enqueueSendToOutbox(
        roomId,
        messageId,
        msg.content,
        msg.replyTo?.messageId,
        mentionEntities,
        false,
        "manual_retry",
    )
}
