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
        // Roles are not mapped name for name: both bubbles' text takes textPrimary, info reuses
        // success, and online takes gradientStart.
        ChatUiColors(
            primary = c.primary,
            accent = c.accent,
            surface = c.surface,
            surfaceVariant = c.surfaceVariant,
            cardBg = c.cardBg,
            dialogBg = c.dialogBg,
            bubbleMine = c.bubbleMine,
            bubbleOther = c.bubbleOther,
            bubbleTextMine = c.textPrimary,
            bubbleTextOther = c.textPrimary,
            textPrimary = c.textPrimary,
            textSecondary = c.textSecondary,
            textHint = c.textHint,
            gradientStart = c.gradientStart,
            timeMine = c.timeMine,
            info = c.success,
            error = c.error,
            online = c.gradientStart,
            offline = c.textHint,
            canvas = c.scaffold,
            composer = c.chatInputBg,
        )
    }
}
