/*
 * Draws the sweep-delete icon in the primary text colour beside the clear-history menu label.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Leading icon of the clear-history item.
 */
@Composable
internal fun ClearItemIcon(colors: ChatUiColors) {
    // A null description makes screen readers skip the icon and read only the item's text label.
    Icon(
        imageVector = Icons.Default.DeleteSweep,
        contentDescription = null,
        tint = colors.textPrimary,
    )
}
