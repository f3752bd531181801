package ru.selnenor.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.selnenor.chat.ui.theme.ChatUiColors

/*
 * The chat-ui module has its own plain-data ChatUiColors. Here we map the app's
 * AppColors → ChatUiColors role by role, so the chat screen follows the current
 * app palette. The result is remembered per AppColors instance.
 */
@Composable
fun rememberChatUiColors(): ChatUiColors {
    val c = LocalAppColors.current
    // Keyed on the AppColors instance: a new palette object rebuilds the mapping, while the same
    // instance reuses the previous ChatUiColors across recompositions.
    return remember(c) {
        // Roles are not mapped name for name: listened and unlistened text share textPrimary, the
        // marks reuse success and error, and online takes gradientStart.
        ChatUiColors(
            primary = c.primary,
            primaryHover = c.accent,
            background = c.surface,
            surface = c.surfaceVariant,
            input = c.cardBg,
            inputPanel = c.dialogBg,
            bubbleMine = c.bubbleMine,
            bubbleOther = c.bubbleOther,
            listenedText = c.textPrimary,
            primaryText = c.textOnAccent,
            unlistenedText = c.textPrimary,
            text = c.textSecondary,
            secondaryText = c.textHint,
            online = c.gradientStart,
            timestamp = c.timeMine,
            success = c.success,
            error = c.error,
            checkMark = c.success,
            errorMark = c.error,
            contentBackground = c.scaffold,
            listBackground = c.chatInputBg,
        )
    }
}
