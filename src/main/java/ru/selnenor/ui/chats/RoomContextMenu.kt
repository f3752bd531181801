/*
 * Builds the dropdown items for one room. Each label is worked out from the room and the shared
 * chats state: pin or unpin, mark read, mute or unmute, one item per folder, clear history and
 * delete. Pin, read, mute and folder moves call ChatsViewModel directly. Clear history and delete
 * hand control back through callbacks. Every item first calls onDismiss, so the menu is already
 * closing when the action starts.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.viewmodel.BaseChatsUiState
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Long-press menu of one room in the chat list, placed in the row's dropdown. Every item closes
 * the menu through [onDismiss] before acting. Clearing history and deleting only report the
 * request, so the caller can confirm first; the rest go straight to the view model.
 */
@Composable
internal fun ColumnScope.RoomContextMenu(
    room: ChatRoom,
    onDismiss: () -> Unit,
    uiState: BaseChatsUiState,
    viewModel: ChatsViewModel,
    onWipeClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    // Any non-null pinnedOrder counts as pinned, whatever its value.
    val isPinned = room.pinnedOrder != null
    // Muted means the current user's own member entry has a mutedUntil. If members is null or the
    // user is not among them, the room counts as unmuted and the menu offers to mute.
    val isMuted = room.members?.firstOrNull { it.userId == uiState.currentUserId }?.mutedUntil != null
    DropdownMenuItem(
        text = { Text(stringResource(if (isPinned) R.string.chats_unpin else R.string.chats_pin)) },
        leadingIcon = { Icon(Icons.Default.PushPin, contentDescription = null) },
        onClick = {
            onDismiss()
            viewModel.togglePin(room)
        },
    )
    // Shown only when there is something to clear; an unreadCount of zero or below hides the item.
    if (room.unreadCount > 0) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.chats_mark_read)) },
            leadingIcon = { Icon(Icons.Default.DoneAll, contentDescription = null) },
            onClick = {
                onDismiss()
                viewModel.markAsRead(room.id)
            },
        )
    }
    // Unmuting sends "unmute"; muting from the list always sends "forever", with no choice of
    // duration here.
    DropdownMenuItem(
        text = { Text(stringResource(if (isMuted) R.string.chats_unmute else R.string.chats_mute)) },
        leadingIcon = {
            Icon(if (isMuted) Icons.Default.Notifications else Icons.Default.NotificationsOff, contentDescription = null)
        },
        onClick = {
            onDismiss()
            viewModel.muteRoomFromList(room.id, if (isMuted) "unmute" else "forever")
        },
    )
    // The folder block and its two dividers appear only when at least one folder exists.
    if (uiState.folders.isNotEmpty()) {
        HorizontalDivider(color = colors.divider)
        uiState.folders.forEach { folder ->
            val listed = room.id in folder.includeChatIds
            // The label joins a non-blank emoji and the name with a space. An emoji "★" and the
            // name "Work" give "★ Work", and a blank emoji gives just "Work". A folder that
            // already lists the room gets a check and is disabled, so a move is offered only to
            // other folders.
            DropdownMenuItem(
                text = { Text(listOfNotNull(folder.emoji?.takeIf { it.isNotBlank() }, folder.name).joinToString(" ")) },
                leadingIcon = { Icon(Icons.Default.DriveFileMove, contentDescription = null) },
                trailingIcon = if (listed) {
                    { Icon(Icons.Default.Check, contentDescription = null, tint = colors.accent) }
                } else {
                    null
                },
                enabled = !listed,
                onClick = {
                    onDismiss()
                    viewModel.moveRoomToFolder(room.id, folder.id)
                },
            )
        }
        HorizontalDivider(color = colors.divider)
    }
    // Every non-saved room can be cleared. The saved-messages room offers this only once it has a
    // last message.
    if (room.type != "saved" || room.lastMessage != null) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.chats_clear_history)) },
            leadingIcon = { Icon(Icons.Default.CleaningServices, contentDescription = null) },
            onClick = {
                onDismiss()
                onWipeClick()
            },
        )
    }
    // Delete is always offered and is the only item tinted with the error colour.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.action_delete), color = colors.error) },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null, tint = colors.error) },
        onClick = {
            onDismiss()
            onDeleteClick()
        },
    )
}
