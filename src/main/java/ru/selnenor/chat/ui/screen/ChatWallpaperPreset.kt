/*
 * Pairs a wallpaper id and title resource with a colour-dependent spec builder.
 */
package ru.selnenor.chat.ui.screen

import ru.selnenor.chat.ui.theme.ChatUiColors

data class ChatWallpaperPreset(
    val id: String,
    val titleRes: Int,
    val spec: (ChatUiColors) -> ChatWallpaperSpec,
)
