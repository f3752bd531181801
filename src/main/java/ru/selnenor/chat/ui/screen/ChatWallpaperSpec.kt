/*
 * Lists the kinds of chat background ChatWallpaperPresets.resolve returns: none, a solid color, a
 * gradient brush, a drawable resource or an image URL.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

sealed class ChatWallpaperSpec {
    object None : ChatWallpaperSpec()
    data class Solid(val color: Color) : ChatWallpaperSpec()
    data class Gradient(val brush: Brush) : ChatWallpaperSpec()
    data class Asset(val resId: Int) : ChatWallpaperSpec()
    data class Image(val url: String) : ChatWallpaperSpec()
}
