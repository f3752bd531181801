/*
 * Groups twelve Compose colors into one immutable palette value that can be handed around as a
 * single object.
 */
package ru.selnenor.chat.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * No field has a default, so every color must be given; copy() derives a variant palette.
 */
data class CreateGroupColors(
    val backgroundTop: Color,
    val backgroundBottom: Color,
    val cardBg: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textHint: Color,
    val textOnAccent: Color,
    val accent: Color,
    val contactBadge: Color,
    val searchBadge: Color,
    val divider: Color,
    val error: Color,
)
