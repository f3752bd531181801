/*
 * Holds eight Compose colors as one immutable palette; data-class equality compares all eight, and
 * copy() swaps single entries.
 */
package ru.selnenor.chat.ui.theme

import androidx.compose.ui.graphics.Color

data class ForwardPickerColors(
    val background: Color,
    val surface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textHint: Color,
    val accent: Color,
    val sendAccent: Color,
    val textOnAccent: Color,
)
