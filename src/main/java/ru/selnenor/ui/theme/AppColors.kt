package ru.selnenor.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * One palette of the app's screens (dark, light or warm, see Theme.kt), provided through
 * [LocalAppColors]. The last few properties are the names some screens read for roles the palette
 * already holds.
 */
@Immutable
data class AppColors(
    val isDark: Boolean,
    val isWarm: Boolean = false,
    val scaffoldBg: Color,
    val bgGradientTop: Color,
    val bgGradientBottom: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val navBar: Color,
    val navSelected: Color,
    val navUnselected: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textHint: Color,
    val onAccent: Color,
    val accent: Color,
    val accentSoft: Color,
    val storyRing: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val success: Color,
    val error: Color,
    val warning: Color,
    val cardBg: Color,
    val dialogBg: Color,
    val buttonBg: Color,
    val bubbleMine: Color,
    val bubbleOther: Color,
    val chatInputBg: Color,
    val timeMine: Color,
    val timeOther: Color,
    val divider: Color,
    val outline: Color,
    val accentTeal: Color,
) {
    /** The brand colour of buttons, links and selections. */
    val primary: Color get() = accent

    val textOnAccent: Color get() = onAccent

    val teal: Color get() = accentTeal

    val scaffold: Color get() = scaffoldBg

    /** Text of a confirming (green) text button. */
    val btnGreenText: Color get() = success
}
