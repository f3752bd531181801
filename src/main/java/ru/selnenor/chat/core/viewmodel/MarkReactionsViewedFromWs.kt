package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.WSReactionViewPayload

/**
 * Marks the reactions of the broadcast message ids as viewed in the
 * local Room mirror. Does nothing without a writer; a failed write is
 * logged at warn and not propagated.
 */
internal suspend fun BaseChatDetailViewModel.applyReactionViewUpdate(payload: WSReactionViewPayload) {
    // With no writer, the broadcast is dropped without any log line.
    val writer = messageWriter ?: return
    try {
        writer.markReactionsViewed(payload.messageIds)
        // Runs only after the write returns; count is the number of ids sent, not rows changed.
        logBase("i", "event=ws_reaction_view_room_write count=${payload.messageIds.size}")
    } catch (e: Throwable) {
        logBase(
            "w",
            "event=ws_reaction_view_room_write_failed type=${e.javaClass.simpleName} message=${e.message}",
        )
    }
}
