/*
 * Mirrors Media3 player callbacks into Compose state and into a stream of string events sent
 * through `onPlaybackEvent`. `isBuffering` and `isPlaying` are written on every callback.
 * `lastBufferingReported` and `lastPlayingReported` keep the last reported value, so their events
 * fire only on a change. Errors set `errorMessage` and clear `renderStarted`, while a ready state
 * or a first frame clears the message again.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class ChatMediaVideoListener internal constructor(
    private val onPlaybackEvent: (String) -> Unit,
    private val onOverlayVisibilityChanged: (Boolean) -> Unit,
    private val isBuffering: MutableState<Boolean>,
    private val lastBufferingReported: MutableState<Boolean?>,
    private val errorMessage: MutableState<String?>,
    private val isOverlayVisible: MutableState<Boolean>,
    private val isOverlayExpanded: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val lastPlayingReported: MutableState<Boolean?>,
    private val renderStarted: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Unrecognised codes keep their number in the event name.
        val stateName = when (playbackState) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "unknown_$playbackState"
        }
        onPlaybackEvent("video_state_$stateName")
        val nextBuffering = playbackState == Player.STATE_BUFFERING
        isBuffering.value = nextBuffering
        // The initial null never equals a Boolean, so the first state callback always reports.
        if (lastBufferingReported.value != nextBuffering) {
            lastBufferingReported.value = nextBuffering
            onPlaybackEvent(
                if (nextBuffering) "video_buffering_started" else "video_buffering_finished"
            )
        }
        // Reaching ready clears an error from an earlier attempt.
        if (playbackState == Player.STATE_READY && errorMessage.value != null) {
            errorMessage.value = null
        }
        if (playbackState == Player.STATE_READY) {
            onPlaybackEvent("video_prepared")
        }
        if (playbackState == Player.STATE_ENDED) {
            // When playback ends, the overlay is shown collapsed, and the callback is told it is
            // visible.
            isOverlayVisible.value = true
            isOverlayExpanded.value = false
            onOverlayVisibilityChanged(true)
            onPlaybackEvent("video_completed")
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        if (lastPlayingReported.value != playing) {
            lastPlayingReported.value = playing
            onPlaybackEvent(if (playing) "video_playing" else "video_paused")
        }
    }

    override fun onRenderedFirstFrame() {
        renderStarted.value = true
        // This clears `isBuffering` without touching `lastBufferingReported`, so no
        // buffering-finished event is sent here.
        isBuffering.value = false
        errorMessage.value = null
        onPlaybackEvent("video_render_started")
    }

    override fun onPlayerError(error: PlaybackException) {
        // The flag is reset so that a later first frame can set it again.
        renderStarted.value = false
        isBuffering.value = false
        // Falls back to the error code name when the exception carries no message.
        val message = error.message ?: error.errorCodeName
        errorMessage.value = message
        onPlaybackEvent("video_error:${message}")
    }
}
