package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Toolbar glyph of the group-call button; the localized description is what screen readers
 * announce.
 */
@Composable
internal fun ChatToolbarGroupIcon(colors: ChatUiColors) {
    Icon(
        imageVector = Icons.Default.Groups,
        contentDescription = stringResource(R.string.chat_action_start_group_call),
        tint = colors.textPrimary,
    )
}
