/*
 * Draws the wallpaper icon, tinted with the primary text colour, for the chat wallpaper menu
 * entry.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Leading icon of the wallpaper item.
 */
@Composable
internal fun WallpaperItemIcon(colors: ChatUiColors) {
    // The icon has no content description, so accessibility services treat it as decorative.
    Icon(
        imageVector = Icons.Default.Wallpaper,
        contentDescription = null,
        tint = colors.textPrimary,
    )
}
