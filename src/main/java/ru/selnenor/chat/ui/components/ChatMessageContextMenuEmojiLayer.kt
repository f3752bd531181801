package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable

import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Reaction row of the message context menu, drawn inside its animated visibility block.
 */
@Composable
internal fun ChatMessageContextMenuEmojiLayer(
    colors: ChatUiColors,
    effectiveEmojis: List<String>,
    onAddReaction: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The reaction is sent before onDismiss, so one tap both adds the emoji and closes the menu.
    EmojiReactionsPanel(
        colors = colors,
        emojis = effectiveEmojis,
        onEmojiSelected = { emoji ->
            onAddReaction(emoji)
            onDismiss()
        },
    )
}
