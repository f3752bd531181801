/*
 * Renders one row of a lazy list of rooms that are shown as not yet added. It looks up the room by
 * index and gives RoomItem an add action built for that room.
 */
package ru.selnenor.ui.bots

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.selnenor.chat.core.model.ChatRoom

private class AddRoomItemContent(
    private val items: List<ChatRoom>,
    private val onAddToRoom: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val room = items[index]
        // Keyed on both the callback and the room, so recompositions reuse the same action object
        // until either of them changes.
        val onClick = remember(onAddToRoom, room) { AddRoomAction(onAddToRoom, room) }
        RoomItem(room, alreadyAdded = false, onAddClick = onClick)
    }
}
