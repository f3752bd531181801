package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Label of the overflow-menu item that starts a group call.
 */
@Composable
internal fun GroupCallItemText(colors: ChatUiColors) {
    Text(
        text = stringResource(R.string.chat_action_start_group_call),
        color = colors.textPrimary,
    )
}
