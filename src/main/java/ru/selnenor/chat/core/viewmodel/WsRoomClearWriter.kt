/*
 * For a room-cleared event, deletes the room's stored messages through the message writer; without
 * a writer nothing happens.
 */
package ru.selnenor.chat.core.viewmodel

internal class WsRoomClearWriter(
    private val viewModel: BaseChatDetailViewModel,
    private val currentRoomId: String,
) {
    suspend fun invokeSuspend() {
        val writer = viewModel.messageWriter ?: return
        try {
            writer.deleteByChat(currentRoomId)
        } catch (t: Throwable) {
            viewModel.logBase(
                "w",
                "event=ws_room_cleared_room_write_failed type=${t.javaClass.simpleName} " +
                    "message=${t.message}",
            )
        }
    }
}
