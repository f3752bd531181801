package ru.selnenor.appicon

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/**
 * Описание варианта иконки приложения. Текст подписи лежит в strings
 * (displayNameRes), и каждый вариант имеет стабильный [id].
 */
internal data class AppIconOption(
    val id: String,
    /** Имя activity-alias в AndroidManifest. */
    val aliasName: String,
    /** Строковый ресурс отображаемого имени. */
    @StringRes val displayNameRes: Int,
    /** Цвет фона варианта. */
    val backgroundColor: Color,
    /** Drawable переднего плана варианта. */
    @DrawableRes val foregroundRes: Int,
    /** Вариант по умолчанию. */
    val isDefault: Boolean = false,
    /** Вариант требует Premium. */
    val isPremium: Boolean = false,
)
