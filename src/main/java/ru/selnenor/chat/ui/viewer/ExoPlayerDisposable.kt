/*
 * Cleans up an ExoPlayer when a Compose disposable effect leaves composition.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Disposable для освобождения ExoPlayer */
private class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first, while the player is not yet released.
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
