package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Leading icon of the delete-chat item, in the error colour like its label.
 */
@Composable
internal fun DeleteItemIcon(colors: ChatUiColors) {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null,
        tint = colors.error,
    )
}
