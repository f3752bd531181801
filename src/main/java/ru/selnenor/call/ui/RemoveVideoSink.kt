/*
 * Disposal handle that detaches the renderer the state holds at disposal time, not at
 * construction, from the video track, and skips removal when the track is null.
 */
package ru.selnenor.call.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.livekit.android.renderer.TextureViewRenderer
import livekit.org.webrtc.VideoTrack

private class RemoveVideoSink(
    private val videoTrack: VideoTrack?,
    private val renderer: MutableState<TextureViewRenderer?>,
) : DisposableEffectResult {
    override fun dispose() {
        videoTrack?.removeSink(renderer.value)
    }
}
