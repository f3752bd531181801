package ru.selnenor.call.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack


// Detaches the tile's renderer from the video track when the tile is disposed.
private class RendererDetachEffect(
    private val rendererState: MutableState<TextureViewRenderer?>,
    private val videoTrack: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // The renderer is read when dispose runs, not when the effect is built, so one set later
        // is still removed. If none was ever set, nothing is detached.
        val renderer = rendererState.value
        if (renderer != null) {
            videoTrack.removeRenderer(renderer)
        }
    }
}
