/*
 * Disposal handle that unregisters the picture-in-picture mode listener from the activity, so the
 * listener stops receiving mode changes once its effect leaves composition.
 */
package ru.selnenor.call.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer

private class PipModeListenerRemoval(
    private val activity: ComponentActivity,
    private val listener: Consumer<PictureInPictureModeChangedInfo>,
) : DisposableEffectResult {
    override fun dispose() {
        activity.removeOnPictureInPictureModeChangedListener(listener)
    }
}
