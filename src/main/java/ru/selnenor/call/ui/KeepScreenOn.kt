/*
 * Disposal handle that clears FLAG_KEEP_SCREEN_ON on the window, and does nothing when the window
 * is null.
 */
package ru.selnenor.call.ui

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOn(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
