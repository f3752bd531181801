/*
 * Picks one of three palettes (dark, light, warm) from a ThemeMode and applies it to the Compose
 * tree. Each palette comes in two forms, an app-specific AppColors and a Material3 ColorScheme.
 * SelnenorTheme exposes the AppColors through LocalAppColors and passes the ColorScheme to
 * MaterialTheme, so composables can read either one. Outside edit mode, a side effect also colours
 * the activity's status bar from the chosen palette and sets its icon contrast. The caller's
 * content runs inside ProvideAppLocale, nested within both providers.
 */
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
 * Dark palette. buttonBg is white at 10% alpha, so buttons show a faint lightening of whatever
 * lies beneath them rather than a fixed colour.
 */
val DarkAppColors = AppColors(
    isDark = true,
    scaffoldBg = DarkScaffold,
    bgGradientTop = DarkBgGradientTop,
    bgGradientBottom = DarkBgGradientBottom,
    surface = DarkSurface,
    surfaceVariant = Color(0xFF1A2233),
    navBar = DarkNavBar,
    navSelected = DarkGradientStart,
    navUnselected = Color.Gray,
    textPrimary = DarkTextPrimary,
    textSecondary = DarkTextSecondary,
    textHint = Color(0xFF6B7B8D),
    onAccent = Color.White,
    accent = Primary,
    accentSoft = Secondary,
    storyRing = Accent,
    gradientStart = DarkGradientStart,
    gradientEnd = DarkGradientEnd,
    success = Success,
    error = Error,
    warning = WarningOrange,
    cardBg = DarkCardBg,
    dialogBg = DarkDialogBg,
    buttonBg = Color.White.copy(alpha = 0.1f),
    bubbleMine = DarkBubbleMine,
    bubbleOther = DarkBubbleOther,
    chatInputBg = DarkChatInputBg,
    timeMine = DarkTimeMine,
    timeOther = DarkTimeOther,
    divider = DividerDark,
    outline = OutlineDark,
    accentTeal = AccentTeal,
)

/**
 * Light palette. Its accent, navSelected and several status colours are literals here, not the
 * shared tokens that the dark palette uses.
 */
val LightAppColors = AppColors(
    isDark = false,
    scaffoldBg = LightScaffold,
    bgGradientTop = LightBgGradientTop,
    bgGradientBottom = LightBgGradientBottom,
    surface = LightSurface,
    surfaceVariant = Color(0xFFE5EDF5),
    navBar = LightNavBar,
    navSelected = Color(0xFF00A8E8),
    navUnselected = Color(0xFFA1AAB3),
    textPrimary = LightTextPrimary,
    textSecondary = LightTextSecondary,
    textHint = Color(0xFF9CA3AF),
    onAccent = Color.White,
    accent = Color(0xFF00A8E8),
    accentSoft = Color(0xFF8DD1EF),
    storyRing = Color(0xFF4285F4),
    gradientStart = LightGradientStart,
    gradientEnd = LightGradientEnd,
    success = Color(0xFF059669),
    error = Color(0xFFDC2626),
    warning = Color(0xFFD97706),
    cardBg = LightCardBg,
    dialogBg = LightDialogBg,
    buttonBg = Color(0xFFE3F2FD),
    bubbleMine = LightBubbleMine,
    bubbleOther = LightBubbleOther,
    chatInputBg = LightChatInputBg,
    timeMine = LightTimeMine,
    timeOther = LightTimeOther,
    divider = DividerLight,
    outline = OutlineLight,
    accentTeal = Color(0xFF1DA1F2),
)

/**
 * Warm palette. It is the only one that sets isWarm = true, which settingsBadge reads. storyRing
 * and gradientStart reuse accent, and gradientEnd is accentSoft, so warm gradients run from the
 * accent to its softer shade.
 */
val WarmAppColors = AppColors(
    isDark = false,
    isWarm = true,
    scaffoldBg = WarmScaffold,
    bgGradientTop = WarmBgGradientTop,
    bgGradientBottom = WarmBgGradientBottom,
    surface = WarmSurface,
    surfaceVariant = WarmSurfaceVariant,
    navBar = WarmNavBar,
    navSelected = WarmAccent,
    navUnselected = WarmNavUnselected,
    textPrimary = WarmTextPrimary,
    textSecondary = WarmTextSecondary,
    textHint = WarmTextHint,
    onAccent = WarmOnAccent,
    accent = WarmAccent,
    accentSoft = WarmAccentSoft,
    storyRing = WarmAccent,
    gradientStart = WarmAccent,
    gradientEnd = WarmAccentSoft,
    success = WarmSuccess,
    error = WarmError,
    warning = WarmWarning,
    cardBg = WarmCardBg,
    dialogBg = WarmDialogBg,
    buttonBg = WarmButtonBg,
    bubbleMine = WarmBubbleMine,
    bubbleOther = WarmBubbleOther,
    chatInputBg = WarmChatInputBg,
    timeMine = WarmTimeMine,
    timeOther = WarmTimeOther,
    divider = WarmDivider,
    outline = WarmOutline,
    accentTeal = WarmTeal,
)

/**
 * The default is DarkAppColors, used by any reader with no SelnenorTheme above it. Because the
 * local is static, providing a different value recomposes the whole subtree under the provider,
 * not only the composables that read it.
 */
val LocalAppColors = staticCompositionLocalOf { DarkAppColors }

/**
 * Material counterpart of DarkAppColors. surface and surfaceVariant hold the same values in both,
 * so Material components and custom ones draw matching backgrounds.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Primary,
    onPrimary = DarkTextPrimary,
    primaryContainer = Color(0xFF2C2C66),
    onPrimaryContainer = Color(0xFFE0E0FF),
    secondary = Secondary,
    onSecondary = DarkTextPrimary,
    secondaryContainer = Color(0xFF2E2A4D),
    onSecondaryContainer = Color(0xFFE6E0FF),
    tertiary = Accent,
    onTertiary = DarkTextPrimary,
    tertiaryContainer = Color(0xFF4A1F3A),
    onTertiaryContainer = Color(0xFFFFD9EC),
    background = DarkBackground,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = Color(0xFF1A2233),
    onSurfaceVariant = DarkTextSecondary,
    surfaceTint = Primary,
    error = Error,
    outline = OutlineDark,
    outlineVariant = Color(0xFF2A3444),
)

/**
 * Light Material scheme. primary and secondary use the same Primary and Secondary tokens as the
 * dark scheme, while LightAppColors.accent is its own literal.
 */
private val LightColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0E3FF),
    onPrimaryContainer = Color(0xFF23265E),
    secondary = Secondary,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDDE3F3),
    onSecondaryContainer = Color(0xFF2B2F45),
    tertiary = Color(0xFFDB2777),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFCE1EE),
    onTertiaryContainer = Color(0xFF5B0E36),
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = Color(0xFFE5EDF5),
    onSurfaceVariant = LightTextSecondary,
    surfaceTint = Primary,
    error = Color(0xFFDC2626),
    outline = OutlineLight,
    outlineVariant = DividerLight,
)

/**
 * Besides the core roles, this scheme sets the inverse, error-container and surfaceContainer roles
 * explicitly and maps them onto warm palette entries. Material components that use container tones
 * then take warm colours instead of the lightColorScheme defaults.
 */
private val WarmColorScheme = lightColorScheme(
    primary = WarmAccent,
    onPrimary = WarmOnAccent,
    primaryContainer = Color(0xFFF3DCCF),
    onPrimaryContainer = Color(0xFF4A2416),
    inversePrimary = Color(0xFFE9A382),
    secondary = WarmAccentSoft,
    onSecondary = WarmOnAccent,
    secondaryContainer = Color(0xFFF0E3D6),
    onSecondaryContainer = Color(0xFF5C463A),
    tertiary = WarmAccent,
    onTertiary = WarmOnAccent,
    tertiaryContainer = Color(0xFFF3DCCF),
    onTertiaryContainer = Color(0xFF4A2416),
    background = WarmBackground,
    onBackground = WarmTextPrimary,
    surface = WarmSurface,
    onSurface = WarmTextPrimary,
    surfaceVariant = WarmSurfaceVariant,
    onSurfaceVariant = WarmTextSecondary,
    surfaceTint = WarmAccent,
    inverseSurface = Color(0xFF3A2A20),
    inverseOnSurface = WarmBackground,
    error = WarmError,
    onError = WarmOnAccent,
    errorContainer = Color(0xFFF7DCD4),
    onErrorContainer = Color(0xFF5B2317),
    outline = WarmOutline,
    outlineVariant = WarmDivider,
    surfaceContainer = WarmSurfaceVariant,
    surfaceContainerHigh = WarmDialogBg,
    surfaceContainerHighest = WarmButtonBg,
    surfaceContainerLow = WarmDialogBg,
    surfaceContainerLowest = WarmSurface,
)

// In the warm theme badge colors are blended toward the accent.
fun AppColors.settingsBadge(base: Color): Color =
    if (isWarm) lerp(base, accent, 0.32f) else base

/**
 * The when has no else branch, so it compiles only while LIGHT, DARK and WARM cover every
 * ThemeMode. A new mode needs a branch here and in SelnenorTheme.
 */
fun appColorsFor(mode: ThemeMode) = when (mode) {
    ThemeMode.LIGHT -> LightAppColors
    ThemeMode.DARK -> DarkAppColors
    ThemeMode.WARM -> WarmAppColors
}

/**
 * With no mode passed, the system dark setting decides: DARK when it is on, otherwise
 * ThemeMode.DEFAULT.
 */
@Composable
fun SelnenorTheme(
    mode: ThemeMode = if (isSystemInDarkTheme()) ThemeMode.DARK else ThemeMode.DEFAULT,
    content: @Composable () -> Unit,
) {
    // The ColorScheme and the AppColors are both chosen from the same mode, so the Material and
    // custom palettes always belong to one theme.
    val colorScheme = when (mode) {
        ThemeMode.LIGHT -> LightColorScheme
        ThemeMode.DARK -> DarkColorScheme
        ThemeMode.WARM -> WarmColorScheme
    }
    val appColors = appColorsFor(mode)

    val view = LocalView.current
    // isInEditMode is true in layout previews, which have no real activity window, so status bar
    // styling is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar follows a mode
        // change on the next recomposition.
        SideEffect {
            // If the view's context is not itself an Activity, the effect returns without touching
            // the status bar.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            // Using bgGradientTop makes the status bar continue the top of the screen's background
            // gradient.
            window.statusBarColor = appColors.bgGradientTop.toArgb()
            @Suppress("DEPRECATION")
            WindowCompat.getInsetsController(window, view)
                .isAppearanceLightStatusBars = !mode.isDarkSurface
        }
    }

    // AppColors is provided outside MaterialTheme and the locale innermost, so the content sees
    // the palette, the Material theme and the app locale together.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = { ProvideAppLocale(content) },
        )
    }
}
