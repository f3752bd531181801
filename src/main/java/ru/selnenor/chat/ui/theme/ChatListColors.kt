/*
 * Immutable color set for the chat list; every color must be passed in except error, which
 * defaults to a fixed red.
 */
package ru.selnenor.chat.ui.theme

import androidx.compose.ui.graphics.Color

data class ChatListColors(
    val textPrimary: Color,
    val textSecondary: Color,
    val textHint: Color,
    val textMuted: Color,
    val textOnAccent: Color,
    val accent: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val cardBg: Color,
    val warning: Color,
    val error: Color = Color(0xFFE53935),
)
