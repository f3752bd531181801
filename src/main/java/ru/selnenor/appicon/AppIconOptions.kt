package ru.selnenor.appicon

import androidx.compose.ui.graphics.Color
import ru.selnenor.R

/**
 * Набор вариантов иконки приложения.
 * Каждый вариант ссылается на activity-alias, объявленный в AndroidManifest.
 */
internal object AppIconOptions {

    /** Дефолтный вариант. */
    val DEFAULT = AppIconOption(
        id = "default",
        aliasName = "LauncherDefault",
        displayNameRes = R.string.appicon_name_default,
        backgroundColor = Color(0xFF3DDC84),
        foregroundRes = R.drawable.ic_launcher_foreground,
        isDefault = true,
    )

    /** Темный вариант, доступный только Premium. */
    val DARK = AppIconOption(
        id = "dark",
        aliasName = "LauncherDark",
        displayNameRes = R.string.appicon_name_dark,
        backgroundColor = Color(0xFF15171C),
        foregroundRes = R.drawable.ic_launcher_foreground,
        isPremium = true,
    )

    /** Полный список вариантов для пикера. */
    val ALL: List<AppIconOption> = listOf(DEFAULT, DARK)

    /** Резолв варианта по [id]; возвращает [DEFAULT] для неизвестных id. */
    fun byId(id: String): AppIconOption = ALL.firstOrNull { it.id == id } ?: DEFAULT
}
