/*
 * Holds seven Compose colors as one immutable palette value, each of which must be supplied.
 */
package ru.selnenor.chat.ui.theme

import androidx.compose.ui.graphics.Color

data class DeviceContactsColors(
    val background: Color,
    val headerBg: Color,
    val cardBg: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val divider: Color,
)
