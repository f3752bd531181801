package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Label of the overflow-menu item that asks to delete the chat; destructive, so drawn in the error
 * colour.
 */
@Composable
internal fun DeleteItemText(colors: ChatUiColors) {
    Text(
        text = stringResource(R.string.chat_menu_delete),
        color = colors.error,
    )
}
