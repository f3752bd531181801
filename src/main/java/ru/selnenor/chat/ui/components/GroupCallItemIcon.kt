/*
 * Draws the group icon in the primary text colour beside the group-call menu label.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Leading icon of the group-call item.
 */
@Composable
internal fun GroupCallItemIcon(colors: ChatUiColors) {
    // A null description makes screen readers skip the icon and read only the item's text label.
    Icon(
        imageVector = Icons.Default.Groups,
        contentDescription = null,
        tint = colors.textPrimary,
    )
}
