/*
 * Adds a single lazy-list item that renders the profile header for the given state, passing the
 * theme colours and Android context straight through.
 */
package ru.selnenor.chat.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import ru.selnenor.chat.core.viewmodel.UserProfileUiState
import ru.selnenor.chat.ui.theme.ChatUiColors

private fun LazyListScope.UserProfileHeaderItem(
    state: UserProfileUiState,
    chatUiColors: ChatUiColors,
    context: Context,
) {
    item { UserProfileHeader(state = state, colors = chatUiColors, context = context) }
}
