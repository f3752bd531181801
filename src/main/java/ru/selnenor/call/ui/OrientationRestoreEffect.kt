package ru.selnenor.call.ui

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult

// Restores the activity's orientation when the group call screen leaves composition.
private class OrientationRestoreEffect(
    private val activity: Activity?,
    private val originalOrientation: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // With no saved orientation this falls back to UNSPECIFIED. With a null activity it does
        // nothing.
        activity?.requestedOrientation = originalOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
