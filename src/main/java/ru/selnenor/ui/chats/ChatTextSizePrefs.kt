package ru.selnenor.ui.chats

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * Scale of the message text in chats, kept in the `chat_text_size_prefs` shared preferences and
 * mirrored in Compose state, so screens that read [scale] redraw when it changes. [hydrate] runs
 * before the first frame.
 */
object ChatTextSizePrefs {
    private const val PREFS = "chat_text_size_prefs"
    private const val KEY_SCALE = "scale"

    /** The choices offered in settings, smallest first; 1.0 is the default size. */
    val STEPS: List<Float> = listOf(0.85f, 1.0f, 1.15f, 1.3f)

    /** The current scale; 1.0 until [hydrate] reads the stored one. */
    var scale: Float by mutableFloatStateOf(1.0f)
        private set

    /** Loads the stored scale; an unknown stored value falls back to the nearest step. */
    fun hydrate(context: Context) {
        val stored = prefs(context).getFloat(KEY_SCALE, 1.0f)
        scale = STEPS.minByOrNull { kotlin.math.abs(it - stored) } ?: 1.0f
    }

    /** Stores [value] (snapped to the nearest step) and updates [scale] at once. */
    fun set(context: Context, value: Float) {
        val snapped = STEPS.minByOrNull { kotlin.math.abs(it - value) } ?: 1.0f
        prefs(context).edit().putFloat(KEY_SCALE, snapped).apply()
        scale = snapped
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
