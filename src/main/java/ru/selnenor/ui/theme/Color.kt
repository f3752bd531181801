/*
 * Defines the app's fixed palette as top-level Compose Color constants, grouped into brand
 * accents, dark, light and warm theme sets, theme-independent tokens, dividers and outlines, and
 * dark aliases. Hex literals are in 0xAARRGGBB order, so the leading FF makes each of them fully
 * opaque. The file holds no logic; every value is an immutable val fixed at class initialisation.
 */
package ru.selnenor.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Палитра приложения: акценты бренда, тёмная, светлая и тёплая темы,
 * общие токены, разделители и обводки.
 */

// ── Акценты бренда
val Primary            = Color(0xFF6366F1)
val Secondary          = Color(0xFFA855F7)
val Accent             = Color(0xFFEC4899)
val Error              = Color(0xFFEF4444)
val Success            = Color(0xFF22C55E)

// ── Тёмная тема
val DarkBackground     = Color(0xFF0F172A)
val DarkSurface        = Color(0xFF1E293B)
val DarkTextPrimary    = Color(0xFFF8FAFC)
val DarkTextSecondary  = Color(0xFF94A3B8)
val DarkNavBar         = Color(0xFF1E1E1E)
val DarkScaffold       = Color(0xFF121212)
/**
 * This is a separate literal, not a reference, so changing DarkNavBar leaves it unchanged;
 * DarkDialogBg holds the same value in the same way.
 */
val DarkCardBg         = Color(0xFF1E1E1E)  // = DarkNavBar
val DarkDialogBg       = Color(0xFF1E1E1E)
val DarkGradientStart  = Color(0xFF4F46E5)
val DarkGradientEnd    = Color(0xFF9333EA)
val DarkBgGradientTop  = Color(0xFF121212)  // = DarkScaffold
val DarkBgGradientBottom = Color(0xFF1E1E1E)
val DarkBubbleMine     = Color(0xFF2B5278)
val DarkBubbleOther    = Color(0xFF1E2D3D)
/**
 * The composer background uses the same value as DarkBubbleOther, so incoming bubbles and the
 * input field look alike.
 */
val DarkChatInputBg    = Color(0xFF1E2D3D)
val DarkTimeMine       = Color(0xFF7EB8D0)  // время на «моём» сообщении
val DarkTimeOther      = Color(0xFF6B7B8D)  // время на чужом сообщении

// ── Светлая тема
val LightBackground    = Color(0xFFF0F2F5)
val LightSurface       = Color(0xFFFFFFFF)
val LightTextPrimary   = Color(0xFF000000)
val LightTextSecondary = Color(0xFF7A848E)
val LightNavBar        = Color(0xFFFFFFFF)
val LightScaffold      = Color(0xFFF0F2F5)
val LightCardBg        = Color(0xFFFFFFFF)  // белые карточки
val LightDialogBg      = Color(0xFFFFFFFF)
val LightGradientStart = Color(0xFF4285F4)
val LightGradientEnd   = Color(0xFF00A8E8)
/**
 * This repeats LightScaffold's value as its own literal, and the two can drift apart if only one
 * is edited.
 */
val LightBgGradientTop = Color(0xFFF0F2F5)  // = LightScaffold
val LightBgGradientBottom = Color(0xFFE4E9F0)
val LightBubbleMine    = Color(0xFFE3FFD4)
val LightBubbleOther   = Color(0xFFFFFFFF)
val LightChatInputBg   = Color(0xFFFFFFFF)
val LightTimeMine      = Color(0xFF6FAD54)  // время на «моём» сообщении
val LightTimeOther     = Color(0xFFA1AAB3)  // время на чужом сообщении

// ── Тёплая тема
val WarmBackground     = Color(0xFFF7EDE1)
/**
 * This has the same value as WarmBackground, kept as a separate constant.
 */
val WarmScaffold       = Color(0xFFF7EDE1)
val WarmSurface        = Color(0xFFFFFFFF)
val WarmSurfaceVariant = Color(0xFFFBF3EA)
val WarmCardBg         = Color(0xFFFFFFFF)
val WarmDialogBg       = Color(0xFFFFFBF6)
val WarmTextPrimary    = Color(0xFF33241B)
val WarmTextSecondary  = Color(0xFF8A7161)
val WarmTextHint       = Color(0xFFA08D7E)
val WarmAccent         = Color(0xFFC0603A)
val WarmAccentSoft     = Color(0xFFE0925E)
val WarmOnAccent       = Color(0xFFFFF8F1)
val WarmNavBar         = Color(0xFFFFFBF6)
val WarmNavUnselected  = Color(0xFFB7A392)
val WarmBgGradientTop  = Color(0xFFF7EDE1)
val WarmBgGradientBottom = Color(0xFFF1E2D2)
val WarmButtonBg       = Color(0xFFF3EAE0)
val WarmSuccess        = Color(0xFF5C8C57)
val WarmError          = Color(0xFFB5563F)
val WarmWarning        = Color(0xFFC8862F)
val WarmTeal           = Color(0xFF6E8F63)
val WarmBubbleMine     = Color(0xFFF9DCBB)
val WarmBubbleOther    = Color(0xFFFFFFFF)
val WarmChatInputBg    = Color(0xFFFFFFFF)
val WarmTimeMine       = Color(0xFFA9724E)
val WarmTimeOther      = Color(0xFFA08D7E)

// ── Общие токены (не зависят от темы)
val TextOnAccent       = Color.White
val AccentTeal         = Color(0xFF4ECDC4)
val WarningOrange      = Color(0xFFFFA726)

// ── Разделители/обводки
val DividerDark        = Color.White.copy(alpha = 0.12f)
val DividerLight       = Color(0xFFE5E7EB)
val WarmDivider        = Color(0xFFF0E3D6)
val OutlineDark        = Color(0xFF3A4557)
val OutlineLight       = Color(0xFFC7CDD4)
val WarmOutline        = Color(0xFFDCC9B6)

// ── Алиасы на тёмную палитру
val Background = DarkBackground
val Surface    = DarkSurface
val TextPrimary = DarkTextPrimary
val TextSecondary = DarkTextSecondary
val GradientStart = DarkGradientStart
val GradientEnd = DarkGradientEnd
