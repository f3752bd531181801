package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Leading icon of the search item; the label beside it already names the action.
 */
@Composable
internal fun SearchItemIcon(colors: ChatUiColors) {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        tint = colors.textPrimary,
    )
}
