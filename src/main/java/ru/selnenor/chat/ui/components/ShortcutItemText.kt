package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Label of the overflow-menu item that pins the chat to the home screen.
 */
@Composable
internal fun ShortcutItemText(colors: ChatUiColors) {
    Text(
        text = stringResource(R.string.chat_menu_create_shortcut),
        color = colors.textPrimary,
    )
}
