/*
 * Immutable color set for the chat screen, covering surfaces, bubbles for own and other messages,
 * text, status and presence colors; being a data class, it compares by value and copy changes
 * single colors.
 */
package ru.selnenor.chat.ui.theme

import androidx.compose.ui.graphics.Color

data class ChatUiColors(
    val primary: Color,
    val accent: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val cardBg: Color,
    val dialogBg: Color,
    val bubbleMine: Color,
    val bubbleOther: Color,
    val bubbleTextMine: Color,
    val bubbleTextOther: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textHint: Color,
    val gradientStart: Color,
    val timeMine: Color,
    val info: Color,
    val error: Color,
    val online: Color,
    val offline: Color,
    // Optional fields, unspecified unless given
    val canvas: Color = Color.Unspecified,
    val composer: Color = Color.Unspecified,
)
