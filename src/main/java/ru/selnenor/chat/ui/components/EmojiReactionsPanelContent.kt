package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Inside of the reaction panel: the emojis as one horizontally scrolling row of buttons, each
 * reporting its own emoji.
 */
@Composable
internal fun EmojiReactionsPanelContent(
    emojis: List<String>,
    colors: ChatUiColors,
    onEmojiSelected: (String) -> Unit,
) {
    EmojiReactionsRow(emojis = emojis, colors = colors, onEmojiSelected = onEmojiSelected)
}
