package ru.selnenor.chat.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Цвета UI экрана обнаружения пользователей. Цвета передаются в компоненты экрана как параметр.
 */
@Immutable
public data class UserDiscoveryColors(
    /** Фон корневой поверхности. */
    val sheetBg: Color,
    /** Фон карточки / секции. */
    val cardBg: Color,
    /** Основной цвет текста. */
    val textPrimary: Color,
    /** Вторичный цвет текста. */
    val textSecondary: Color,
    /** Акцентный цвет. */
    val accent: Color,
    /** Цвет текста на акцентном фоне (`accent`). */
    val textOnAccent: Color,
    /** Цвет разделителей. */
    val divider: Color,
    /** Цвет для ошибок. */
    val error: Color,
    /** Цвет для предупреждений. */
    val warning: Color,
    /** Цвет успеха. */
    val success: Color,
)
