/*
 * Draws the add-to-home-screen icon, tinted with the primary text colour, for the shortcut menu
 * entry.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddToHomeScreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Leading icon of the home-screen shortcut item.
 */
@Composable
internal fun ShortcutItemIcon(colors: ChatUiColors) {
    // The icon has no content description, so accessibility services treat it as decorative.
    Icon(
        imageVector = Icons.Default.AddToHomeScreen,
        contentDescription = null,
        tint = colors.textPrimary,
    )
}
