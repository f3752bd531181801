/*
 * Applies a WebSocket status update to stored messages: sets the status code for the listed ids,
 * adds read receipts for "read", then logs completion. Any failure skips the done log and logs a
 * warning instead.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.database.entity.MessageEntity
import ru.selnenor.chat.core.model.WSMessageStatusPayload

internal class WsStatusWriter(
    private val viewModel: BaseChatDetailViewModel,
    private val payload: WSMessageStatusPayload,
) {
    suspend fun invokeSuspend() {
        val writer = viewModel.messageWriter ?: return
        try {
            // MessageEntity.wsStatusToCode turns the status string into the stored code; the log
            // line repeats this conversion.
            writer.applyStatusUpdate(
                payload.messageIds,
                MessageEntity.wsStatusToCode(payload.status),
            )
            // Only the exact string "read" adds read receipts; the status write comes first, so a
            // receipt failure leaves the new status already stored.
            if (payload.status == "read") {
                writer.applyReadReceipt(payload.messageIds)
            }
            viewModel.logBase(
                "iNow",
                "event=ws_status_room_write_done count=${payload.messageIds.size} " +
                    "status=${payload.status} status_code=${MessageEntity.wsStatusToCode(payload.status)}",
            )
        } catch (t: Throwable) {
            viewModel.logBase(
                "w",
                "event=ws_status_room_write_failed type=${t.javaClass.simpleName} " +
                    "message=${t.message}",
            )
        }
    }
}
