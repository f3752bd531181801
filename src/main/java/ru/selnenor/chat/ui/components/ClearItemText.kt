package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Label of the overflow-menu item that asks to clear the history.
 */
@Composable
internal fun ClearItemText(colors: ChatUiColors) {
    Text(
        text = stringResource(R.string.chat_menu_clear),
        color = colors.textPrimary,
    )
}
