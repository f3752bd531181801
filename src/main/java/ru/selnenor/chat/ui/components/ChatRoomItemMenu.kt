/*
 * Shows caller-supplied dropdown items for one room, driven by a shared expanded flag that the
 * caller owns.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.selnenor.chat.core.model.ChatRoom

@Composable
private fun ChatRoomItemMenu(
    room: ChatRoom,
    menuExpanded: MutableState<Boolean>,
    onDismiss: () -> Unit,
    menuContent: @Composable ColumnScope.(ChatRoom, () -> Unit) -> Unit,
) {
    DropdownMenu(
        expanded = menuExpanded.value,
        onDismissRequest = onDismiss,
    ) {
        // Items get a callback that only clears that flag, separate from onDismiss.
        menuContent(room) { menuExpanded.value = false }
    }
}
