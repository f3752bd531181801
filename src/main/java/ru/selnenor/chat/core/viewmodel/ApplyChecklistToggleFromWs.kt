package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.WSChecklistItemPayload

/**
 * Mirrors a checklist item broadcast into the local Room row by
 * applying the item carried by the broadcast.
 *
 * Failure isolated like [markDeletedFromWs] — a thrown Room
 * write logs at warn but does not propagate.
 */
internal suspend fun BaseChatDetailViewModel.applyChecklistItemUpdate(payload: WSChecklistItemPayload) {
    // With no writer, the broadcast is skipped silently.
    val writer = messageWriter ?: return
    try {
        // The whole item from the broadcast is handed over as is, rather than being flipped
        // locally.
        writer.applyChecklistToggle(
            messageServerId = payload.messageId,
            item = payload.item,
        )
    } catch (e: Throwable) {
        logBase(
            "w",
            "event=ws_checklist_item_room_write_failed type=${e.javaClass.simpleName} message=${e.message}",
        )
    }
}
