/*
 * Disposal handle that unregisters the user-leave-hint callback from the activity. On Android 12
 * and later it also replaces the picture-in-picture params with ones that turn auto-enter off.
 */
package ru.selnenor.call.ui

import android.app.PictureInPictureParams
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

private class PipUserLeaveRemoval(
    private val activity: ComponentActivity,
    private val onUserLeave: Runnable,
) : DisposableEffectResult {
    override fun dispose() {
        activity.removeOnUserLeaveHintListener(onUserLeave)

        // На Android 12+ отключаем автоматический переход в PiP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The params built here set only the auto-enter flag.
            activity.setPictureInPictureParams(
                PictureInPictureParams.Builder()
                    .setAutoEnterEnabled(false)
                    .build()
            )
        }
    }
}
