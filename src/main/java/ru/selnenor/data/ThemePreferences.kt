/*
 * Saves the chosen theme mode to a private preferences file and resolves it on read. A read
 * prefers the stored mode name, then the older dark flag, then the default. Any fallback result is
 * written back, and every resolution is logged.
 */
package ru.selnenor.data

import android.content.Context
import android.content.SharedPreferences
import ru.selnenor.platform.core.logging.LogCollector

class ThemePreferences(
    context: Context,
    private val log: LogCollector? = null
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)

    fun setThemeMode(mode: ThemeMode) {
        prefs.edit().putString(KEY_THEME_MODE, mode.name).apply()
    }

    fun getThemeMode(): ThemeMode {
        val stored = ThemeMode.fromStorage(prefs.getString(KEY_THEME_MODE, null))
        val legacyPresent = prefs.contains(KEY_LEGACY_DARK_THEME)
        // Without a stored mode, fall back to the legacy dark flag, then to the default
        val resolved = stored ?: when {
            // Because contains was checked first, the true default never applies, so a stored
            // false gives LIGHT.
            legacyPresent -> if (prefs.getBoolean(KEY_LEGACY_DARK_THEME, true)) {
                ThemeMode.DARK
            } else {
                ThemeMode.LIGHT
            }

            else -> ThemeMode.DEFAULT
        }
        // An unknown stored name also parses to null, so it gets overwritten here, while the
        // legacy key is left in place.
        if (stored == null) {
            setThemeMode(resolved)
        }
        log?.iNow(
            TAG,
            "event=theme_mode_resolved mode=$resolved stored=${stored?.name ?: "none"} legacy_present=$legacyPresent build_marker=$BUILD_MARKER",
            "Y"
        )
        return resolved
    }

    companion object {
        private const val TAG = "ThemePrefs"
        private const val BUILD_MARKER = "2026-08-02-warm-theme-r1"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_LEGACY_DARK_THEME = "dark_theme"
    }
}
