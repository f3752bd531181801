/*
 * Renders the chat room at the given index of a lazy list as one forward-picker row. The row is
 * shown as selected when the room's id is among the UI state's selected room ids, and a click
 * toggles that room.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.viewmodel.ForwardPickerUiState
import ru.selnenor.chat.ui.theme.ForwardPickerColors

@Composable
internal fun LazyItemScope.RoomItem(
    index: Int,
    items: List<ChatRoom>,
    state: ForwardPickerUiState,
    colors: ForwardPickerColors,
    onToggleRoom: (String) -> Unit,
) {
    val room = items[index]
    val currentUserId = state.currentUserId
    val isSelected = state.selectedRoomIds.contains(room.id)
    // Keyed on the callback and the room, so the click lambda is rebuilt only when one of them
    // changes.
    val onClick = remember(onToggleRoom, room) {
        { onToggleRoom(room.id) }
    }
    ForwardPickerRoomRow(
        room,
        currentUserId,
        isSelected,
        colors,
        onClick,
    )
}
