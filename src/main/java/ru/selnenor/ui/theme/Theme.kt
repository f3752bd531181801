package ru.selnenor.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import ru.selnenor.data.ThemeMode
import ru.selnenor.ui.i18n.ProvideAppLocale

/**
 * surfaceVariant repeats the literal used in DarkColorScheme; keep the two equal.
 */
val DarkAppColors = AppColors(
    isDark = true,
    scaffoldBg = darkScaffold,
    bgGradientTop = darkBgGradientTop,
    bgGradientBottom = darkBgGradientBottom,
    surface = darkSurface,
    surfaceVariant = Color(0xFF1A2233),
    navBar = darkNavBar,
    navSelected = darkGradientStart,
    navUnselected = Color.Gray,
    textPrimary = darkTextPrimary,
    textSecondary = darkTextSecondary,
    textHint = Color(0xFF6B7B8D),
    onAccent = Color.White,
    accent = primary,
    accentSoft = secondary,
    storyRing = accent,
    gradientStart = darkGradientStart,
    gradientEnd = darkGradientEnd,
    success = success,
    error = error,
    warning = warningOrange,
    cardBg = darkCardBg,
    dialogBg = darkDialogBg,
    buttonBg = Color.White.copy(alpha = 0.1f),
    bubbleMine = darkBubbleMine,
    bubbleOther = darkBubbleOther,
    chatInputBg = darkChatInputBg,
    timeMine = darkTimeMine,
    timeOther = darkTimeOther,
    divider = dividerDark,
    outline = outlineDark,
    accentTeal = accentTeal,
)

/**
 * The surfaceVariant and error literals repeat those in LightColorScheme; keep them equal.
 */
val LightAppColors = AppColors(
    isDark = false,
    scaffoldBg = lightScaffold,
    bgGradientTop = lightBgGradientTop,
    bgGradientBottom = lightBgGradientBottom,
    surface = lightSurface,
    surfaceVariant = Color(0xFFE5EDF5),
    navBar = lightNavBar,
    navSelected = Color(0xFF00A8E8),
    navUnselected = Color(0xFFA1AAB3),
    textPrimary = lightTextPrimary,
    textSecondary = lightTextSecondary,
    textHint = Color(0xFF9CA3AF),
    onAccent = Color.White,
    accent = Color(0xFF00A8E8),
    accentSoft = Color(0xFF8DD1EF),
    storyRing = Color(0xFF4285F4),
    gradientStart = lightGradientStart,
    gradientEnd = lightGradientEnd,
    success = Color(0xFF059669),
    error = Color(0xFFDC2626),
    warning = Color(0xFFD97706),
    cardBg = lightCardBg,
    dialogBg = lightDialogBg,
    buttonBg = Color(0xFFE3F2FD),
    bubbleMine = lightBubbleMine,
    bubbleOther = lightBubbleOther,
    chatInputBg = lightChatInputBg,
    timeMine = lightTimeMine,
    timeOther = lightTimeOther,
    divider = dividerLight,
    outline = outlineLight,
    accentTeal = Color(0xFF1DA1F2),
)

/**
 * Warm is the only palette with isWarm = true. Its isDark is false, so checks on isDark treat it
 * as a light theme.
 */
val WarmAppColors = AppColors(
    isDark = false,
    isWarm = true,
    scaffoldBg = warmScaffold,
    bgGradientTop = warmBgGradientTop,
    bgGradientBottom = warmBgGradientBottom,
    surface = warmSurface,
    surfaceVariant = warmSurfaceVariant,
    navBar = warmNavBar,
    navSelected = warmAccent,
    navUnselected = warmNavUnselected,
    textPrimary = warmTextPrimary,
    textSecondary = warmTextSecondary,
    textHint = warmTextHint,
    onAccent = warmOnAccent,
    accent = warmAccent,
    accentSoft = warmAccentSoft,
    storyRing = warmAccent,
    gradientStart = warmAccent,
    gradientEnd = warmAccentSoft,
    success = warmSuccess,
    error = warmError,
    warning = warmWarning,
    cardBg = warmCardBg,
    dialogBg = warmDialogBg,
    buttonBg = warmButtonBg,
    bubbleMine = warmBubbleMine,
    bubbleOther = warmBubbleOther,
    chatInputBg = warmChatInputBg,
    timeMine = warmTimeMine,
    timeOther = warmTimeOther,
    divider = warmDivider,
    outline = warmOutline,
    accentTeal = warmTeal,
)

/**
 * This is a static local: changing the provided colors recomposes the whole subtree below the
 * provider. Without a provider, readers get the dark palette.
 */
val LocalAppColors = staticCompositionLocalOf { DarkAppColors }

private val DarkColorScheme = darkColorScheme(
    primary = primary,
    onPrimary = darkTextPrimary,
    primaryContainer = Color(0xFF2C2C66),
    onPrimaryContainer = Color(0xFFE0E0FF),
    secondary = secondary,
    onSecondary = darkTextPrimary,
    secondaryContainer = Color(0xFF2E2A4D),
    onSecondaryContainer = Color(0xFFE6E0FF),
    tertiary = accent,
    onTertiary = darkTextPrimary,
    tertiaryContainer = Color(0xFF4A1F3A),
    onTertiaryContainer = Color(0xFFFFD9EC),
    background = darkBackground,
    onBackground = darkTextPrimary,
    surface = darkSurface,
    onSurface = darkTextPrimary,
    surfaceVariant = Color(0xFF1A2233),
    onSurfaceVariant = darkTextSecondary,
    surfaceTint = primary,
    error = error,
    outline = outlineDark,
    outlineVariant = Color(0xFF2A3444),
)

private val LightColorScheme = lightColorScheme(
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0E3FF),
    onPrimaryContainer = Color(0xFF23265E),
    secondary = secondary,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDDE3F3),
    onSecondaryContainer = Color(0xFF2B2F45),
    tertiary = Color(0xFFDB2777),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFCE1EE),
    onTertiaryContainer = Color(0xFF5B0E36),
    background = lightBackground,
    onBackground = lightTextPrimary,
    surface = lightSurface,
    onSurface = lightTextPrimary,
    surfaceVariant = Color(0xFFE5EDF5),
    onSurfaceVariant = lightTextSecondary,
    surfaceTint = primary,
    error = Color(0xFFDC2626),
    outline = outlineLight,
    outlineVariant = dividerLight,
)

/**
 * The surfaceContainer* and inverse roles are set explicitly. Without them, lightColorScheme fills
 * in its baseline light colors, and container surfaces would not match the warm palette.
 */
private val WarmColorScheme = lightColorScheme(
    primary = warmAccent,
    onPrimary = warmOnAccent,
    primaryContainer = Color(0xFFF3DCCF),
    onPrimaryContainer = Color(0xFF4A2416),
    inversePrimary = Color(0xFFE9A382),
    secondary = warmAccentSoft,
    onSecondary = warmOnAccent,
    secondaryContainer = Color(0xFFF0E3D6),
    onSecondaryContainer = Color(0xFF5C463A),
    tertiary = warmAccent,
    onTertiary = warmOnAccent,
    tertiaryContainer = Color(0xFFF3DCCF),
    onTertiaryContainer = Color(0xFF4A2416),
    background = warmBackground,
    onBackground = warmTextPrimary,
    surface = warmSurface,
    onSurface = warmTextPrimary,
    surfaceVariant = warmSurfaceVariant,
    onSurfaceVariant = warmTextSecondary,
    surfaceTint = warmAccent,
    inverseSurface = Color(0xFF3A2A20),
    inverseOnSurface = warmBackground,
    error = warmError,
    onError = warmOnAccent,
    errorContainer = Color(0xFFF7DCD4),
    onErrorContainer = Color(0xFF5B2317),
    outline = warmOutline,
    outlineVariant = warmDivider,
    surfaceContainer = warmSurfaceVariant,
    surfaceContainerHigh = warmDialogBg,
    surfaceContainerHighest = warmButtonBg,
    surfaceContainerLow = warmDialogBg,
    surfaceContainerLowest = warmSurface,
)

// In the warm theme badge colors are blended toward the accent.
fun AppColors.settingsBadge(base: Color): Color =
    if (isWarm) lerp(base, accent, 0.32f) else base

fun appColorsFor(mode: ThemeMode) = when (mode) {
    ThemeMode.LIGHT -> LightAppColors
    ThemeMode.DARK -> DarkAppColors
    ThemeMode.WARM -> WarmAppColors
}

/**
 * The default only chooses DARK when the system is dark; otherwise it falls back to
 * ThemeMode.DEFAULT.
 */
@Composable
fun SelnenorTheme(
    mode: ThemeMode = if (isSystemInDarkTheme()) ThemeMode.DARK else ThemeMode.DEFAULT,
    content: @Composable () -> Unit,
) {
    // Both whens must be exhaustive, so a new ThemeMode entry has to be added here and in
    // appColorsFor. The scheme and the app palette must come from the same mode.
    val colorScheme = when (mode) {
        ThemeMode.LIGHT -> LightColorScheme
        ThemeMode.DARK -> DarkColorScheme
        ThemeMode.WARM -> WarmColorScheme
    }
    val appColors = appColorsFor(mode)

    val view = LocalView.current
    // Previews have no Activity window, so window styling is skipped in edit mode.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar follows mode
        // changes without any extra state.
        SideEffect {
            // The window's context may not be an Activity (for example, a wrapped context); the
            // status bar is then left as it is rather than failing.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            // The status bar takes the top of the background gradient so that it blends into the
            // screen below it.
            window.statusBarColor = appColors.bgGradientTop.toArgb()
            @Suppress("DEPRECATION")
            WindowCompat.getInsetsController(window, view)
                .isAppearanceLightStatusBars = !mode.isDarkSurface
        }
    }

    // ProvideAppLocale sits inside MaterialTheme, so localized content sees both the app colors
    // and the Material scheme.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = { ProvideAppLocale(content) },
        )
    }
}
