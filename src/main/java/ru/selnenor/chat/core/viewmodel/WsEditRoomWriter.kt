/*
 * Writes a message edited over the WebSocket to local storage as an upsert of its entity.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.repository.toEntity

internal class WsEditRoomWriter(
    private val viewModel: BaseChatDetailViewModel,
    private val edited: Message,
) {
    suspend fun invokeSuspend() {
        // Without a message writer the edit is not stored.
        val writer = viewModel.messageWriter ?: return
        try {
            writer.upsertMessage(edited.toEntity())
        } catch (t: Throwable) {
            viewModel.logBase(
                "w",
                "event=ws_edit_room_write_failed type=${t.javaClass.simpleName} " +
                    "message=${t.message}",
            )
        }
    }
}
