/*
 * Renders one row of a lazy list of rooms that are shown as already added. It looks up the room by
 * index and gives RoomItem a removal action for that room.
 */
package ru.selnenor.ui.bots

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.selnenor.chat.core.model.ChatRoom

private class RemoveRoomItemContent(
    private val items: List<ChatRoom>,
    private val onRemoveFromRoom: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val room = items[index]
        // Remembered per callback and room pair, so RoomItem keeps receiving the same action
        // instance across recompositions until either input changes.
        val onLongClick = remember(onRemoveFromRoom, room) {
            RoomRemoveAction(onRemoveFromRoom, room)
        }
        RoomItem(room, alreadyAdded = true, onRemoveClick = onLongClick)
    }
}
