/*
 * Bundles a room with a removal callback as a no-argument function that hands the room's id to the
 * callback.
 */
package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.ChatRoom

internal class RoomRemoveAction(
    private val onRemoveFromRoom: (String) -> Unit,
    private val room: ChatRoom
) : () -> Unit {
    override fun invoke() {
        onRemoveFromRoom(room.id)
    }
}
