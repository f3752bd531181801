package ru.selnenor.chat.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import ru.selnenor.chat.ui.theme.ChatUiColors

internal class ChatMessageContextMenuEmojiLayer(
    private val colors: ChatUiColors,
    private val effectiveEmojis: List<String>,
    private val onAddReaction: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable (AnimatedVisibilityScope.() -> Unit) {

    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
            // The reaction is sent before onDismiss, so one tap both adds the emoji and closes the
            // menu.
            EmojiReactionsPanel(
                colors = colors,
                emojis = effectiveEmojis,
                onEmojiClick = { emoji ->
                    onAddReaction(emoji)
                    onDismiss()
                },
            )
    }
}
