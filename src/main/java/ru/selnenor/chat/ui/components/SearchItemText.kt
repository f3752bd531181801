package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Label of the overflow-menu item that opens in-chat search.
 */
@Composable
internal fun SearchItemText(colors: ChatUiColors) {
    Text(
        text = stringResource(R.string.chat_action_search),
        color = colors.textPrimary,
    )
}
