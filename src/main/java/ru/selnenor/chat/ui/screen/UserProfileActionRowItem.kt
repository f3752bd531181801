/*
 * Adds one lazy-list entry that shows the profile action row for the given state, followed by 16
 * dp of empty space. All three callbacks are passed to the row unchanged.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.viewmodel.UserProfileUiState
import ru.selnenor.chat.ui.theme.ChatUiColors

private fun LazyListScope.UserProfileActionRowItem(
    state: UserProfileUiState,
    chatUiColors: ChatUiColors,
    onChatClick: () -> Unit,
    onMuteClick: () -> Unit,
    onCallClick: (String) -> Unit,
) {
    item {
        UserProfileActionRow(
            state = state,
            colors = chatUiColors,
            onChatClick = onChatClick,
            onMuteClick = onMuteClick,
            onCallClick = onCallClick,
        )
        // The gap sits inside the same item as the row, so it scrolls with the row and is not a
        // separate list entry.
        Spacer(Modifier.height(16.dp))
    }
}
