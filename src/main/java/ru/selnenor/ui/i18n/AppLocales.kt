/*
 * Keeps the user's chosen language tag in SharedPreferences and mirrors it in Compose state. init
 * must run before the first read so the saved choice replaces the default "". apply persists a new
 * tag and updates the state.
 */
package ru.selnenor.ui.i18n

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * Управление локалью приложения независимо от системы.
 * Хранит предпочтение в SharedPreferences.
 */
object AppLocales {
    private const val PREFS = "app_locale_prefs"
    private const val KEY_TAG = "tag"

    /** Поддерживаемые языки. Пустой выбранный тег — следовать системной локали. */
    val supported: List<String> = listOf("ru", "en")

    const val RU: String = "ru"
    const val EN: String = "en"

    /** Reactive-обёртка: при смене перерисуются читающие её composable. */
    var selectedTag: String by mutableStateOf("")
        private set

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // orEmpty keeps the state non-null even if the stored value is missing.
        selectedTag = prefs.getString(KEY_TAG, "").orEmpty()
    }

    /** Эффективная локаль с учётом системной (если override пустой). */
    fun effectiveTag(context: Context): String {
        if (selectedTag.isNotEmpty()) return selectedTag
        val sys = ConfigurationCompat.getLocales(context.resources.configuration)
        val sysLang = sys.takeIf { !it.isEmpty }?.get(0)?.language.orEmpty()
        // A system language "de" is not supported, so the result is RU. An empty locale list
        // yields "", which also falls back to RU.
        return if (sysLang in supported) sysLang else RU
    }

    fun apply(context: Context, tag: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TAG, tag).apply()
        // Editor.apply writes to disk asynchronously, but the state updates immediately, which
        // triggers recomposition.
        selectedTag = tag
    }
}
