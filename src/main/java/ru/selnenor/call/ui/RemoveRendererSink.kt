/*
 * Disposal handle that detaches the renderer from the video track, and does nothing when either
 * the renderer or the track is null.
 */
package ru.selnenor.call.ui

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.renderer.TextureViewRenderer
import livekit.org.webrtc.VideoTrack

private class RemoveRendererSink(
    private val sink: TextureViewRenderer?,
    private val videoTrack: VideoTrack?,
) : DisposableEffectResult {
    override fun dispose() {
        if (sink != null) videoTrack?.removeSink(sink)
    }
}
