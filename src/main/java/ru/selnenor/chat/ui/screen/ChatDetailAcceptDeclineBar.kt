/*
 * Renders the accept/decline bar for a room, labelling it with the first member who is not the
 * current user and passing both room callbacks through unchanged.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.runtime.Composable
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.components.AcceptDeclineBar
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun ChatDetailAcceptDeclineBar(
    state: BaseChatDetailUiState,
    colors: ChatUiColors,
    onAcceptRoom: () -> Unit,
    onDeclineRoom: () -> Unit,
) {
    // When no other member is found, the bar gets an empty name.
    val other = state.members.firstOrNull { member -> member.userId != state.currentUserId }
    AcceptDeclineBar(
        otherName = other?.name ?: "",
        colors = colors,
        onAccept = onAcceptRoom,
        onDecline = onDeclineRoom,
        roomType = state.roomType,
    )
}
