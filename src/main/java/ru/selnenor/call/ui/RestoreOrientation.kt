/*
 * Disposal handle that restores the activity's saved requested orientation, falling back to
 * unspecified when none was saved, and does nothing for a null activity.
 */
package ru.selnenor.call.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

private class RestoreOrientation(
    private val activity: Activity?,
    private val originalOrientation: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation =
            originalOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
