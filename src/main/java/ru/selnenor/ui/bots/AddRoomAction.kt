/*
 * Wraps a room and an add callback as a no-argument function that passes the room's id to the
 * callback when invoked.
 */
package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.ChatRoom

internal class AddRoomAction(
    private val onAddToRoom: (String) -> Unit,
    private val room: ChatRoom
) : () -> Unit {
    override fun invoke() {
        onAddToRoom(room.id)
    }
}
