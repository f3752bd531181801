package ru.selnenor.ui.chats

import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.ui.theme.AppColors

/**
 * The chat-list palette taken from the app palette: the hint colour stays the hint, the unselected
 * navigation colour becomes the muted text and teal becomes the accent.
 */
internal fun chatListColorsOf(colors: AppColors): ChatListColors =
    ChatListColors(
        textPrimary = colors.textPrimary,
        textSecondary = colors.textSecondary,
        textHint = colors.textHint,
        textMuted = colors.navUnselected,
        textOnAccent = colors.textOnAccent,
        accent = colors.teal,
        gradientStart = colors.gradientStart,
        gradientEnd = colors.gradientEnd,
        cardBg = colors.cardBg,
        warning = colors.warning,
        error = colors.error,
    )
