/*
 * Plays one voice message at a time on a single ExoPlayer that is built on first play and
 * publishes a State snapshot through a StateFlow for observers. play either resumes the loaded
 * source or loads a new one, then starts a poller on the main dispatcher that rewrites the whole
 * state every 100 ms from the player. Listener callbacks update the same flow when playback ends,
 * starts or stops, or fails. A failure clears the active source, which also ends the poller.
 * release tears everything down, a later play builds a fresh player, and the chosen speed survives
 * both source changes and release.
 */
package ru.selnenor.chat.core.media

import android.content.Context
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Audio playback for voice messages on a Media3 [ExoPlayer].
 *
 * Plays one voice message at a time, reports position/duration by polling the player,
 * and exposes pause/resume, seek, and 1x/1.5x/2x speed.
 */
class VoicePlayer(
    private val context: Context,
    private val mediaSourceFactoryProvider: () -> MediaSource.Factory? = { null },
    private val accessTokenProvider: () -> String? = { null },
) {
    // Snapshot published to observers; durationMs stays 0 until the poller reads a known duration
    // from the player.
    data class State(
        val activeSourceId: String? = null,
        val isPlaying: Boolean = false,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val speed: Float = 1f,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var exo: ExoPlayer? = null
    private var listener: Player.Listener? = null
    private var pollJob: Job? = null
    // A new scope is created on each startPoller call, and cancelling it also cancels pollJob.
    private var pollScope: CoroutineScope? = null
    // Source the player is loaded with; null means nothing is loaded, and pauseOrResume, seekTo
    // and the poller do nothing while it is null.
    private var currentSourceId: String? = null
    private var lastSpeed: Float = 1f

    companion object {
        private const val POLL_INTERVAL_MS = 100L
    }

    fun play(sourceId: String, url: String) {
        ensurePlayer()
        val exoPlayer = exo ?: return
        // Same source already playing does nothing; same source paused or ended resumes in place
        // without preparing again.
        if (currentSourceId == sourceId && exoPlayer.isPlaying) return
        if (currentSourceId == sourceId) {
            exoPlayer.playWhenReady = true
            return
        }
        currentSourceId = sourceId
        // The previous source is stopped before the new media source replaces it.
        exoPlayer.stop()
        val factoryKind: String
        // Non-file URLs use the host factory when one is supplied, otherwise setMediaItem goes
        // through the builder's HTTP factory set up in ensurePlayer.
        if (url.startsWith("file:")) {
            // Local files are read directly rather than through the host media-source factory.
            exoPlayer.setMediaSource(ProgressiveMediaSource.Factory(FileDataSource.Factory()).createMediaSource(MediaItem.fromUri(url)))
            factoryKind = "local_file"
        } else {
            val factory = mediaSourceFactoryProvider()
            if (factory != null) {
                exoPlayer.setMediaSource(factory.createMediaSource(MediaItem.fromUri(url)))
            } else {
                exoPlayer.setMediaItem(MediaItem.fromUri(url))
            }
            factoryKind = if (factory != null) "host" else "fallback"
        }
        Log.i("VoicePlayer", "event=voice_play source=$sourceId factory=$factoryKind")
        // Speed is set again for the new source so the last choice carries over.
        exoPlayer.playbackParameters = PlaybackParameters(lastSpeed)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        // Position and duration are reported as 0 until the poller's first tick about 100 ms
        // later.
        _state.value = _state.value.copy(activeSourceId = sourceId, isPlaying = true, positionMs = 0L, durationMs = 0L, speed = lastSpeed)
        startPoller()
    }

    fun pauseOrResume() {
        val exoPlayer = exo ?: return
        if (currentSourceId == null) return
        // The toggle follows playWhenReady rather than isPlaying, so a buffering request still
        // counts as playing; onIsPlayingChanged and the poller later correct isPlaying.
        val newState = !exoPlayer.playWhenReady
        exoPlayer.playWhenReady = newState
        _state.value = _state.value.copy(isPlaying = newState)
    }

    fun seekTo(positionMs: Long) {
        val exoPlayer = exo ?: return
        if (currentSourceId == null) return
        // Negative targets clamp to 0, so -500 becomes 0, while values past the end are passed
        // through unchanged.
        exoPlayer.seekTo(positionMs.coerceAtLeast(0L))
        _state.value = _state.value.copy(positionMs = positionMs.coerceAtLeast(0L))
    }

    fun cycleSpeed() {
        // The cycle runs 1 to 1.5 to 2 to 1, and any value below 1.25, such as 0.8, goes to 1.5.
        // With no player the value is only stored for the next play.
        val next = when {
            lastSpeed < 1.25f -> 1.5f
            lastSpeed < 1.75f -> 2f
            else -> 1f
        }
        lastSpeed = next
        exo?.playbackParameters = PlaybackParameters(next)
        _state.value = _state.value.copy(speed = next)
    }

    // Stays true while paused or ended, until release or a playback error clears the source.
    fun isActive(sourceId: String): Boolean = currentSourceId == sourceId

    // The poller is stopped before the player is released so it never reads a released player, and
    // any failure from release is swallowed.
    fun release() {
        pollJob?.cancel()
        pollScope?.cancel()
        pollJob = null
        pollScope = null
        listener?.let { exo?.removeListener(it) }
        listener = null
        runCatching { exo?.release() }
        exo = null
        currentSourceId = null
        _state.value = State(speed = lastSpeed)
    }

    private fun ensurePlayer() {
        if (exo != null) return
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("SelnenorAndroid/Voice")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
        // The token is read only while building the player, so a changed token applies only after
        // release and the next play; a null or blank token sends no header.
        accessTokenProvider()?.takeIf { it.isNotBlank() }?.let { token ->
            httpDataSourceFactory.setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
        }
        val mediaSourceFactory = ProgressiveMediaSource.Factory(httpDataSourceFactory)
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        val l = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                val stateName = when (playbackState) {
                    Player.STATE_IDLE -> "idle"
                    Player.STATE_BUFFERING -> "buffering"
                    Player.STATE_READY -> "ready"
                    Player.STATE_ENDED -> "ended"
                    else -> "unknown"
                }
                Log.i("VoicePlayer", "event=voice_player_state_changed state=$stateName source=$currentSourceId")
                // After the end, the player is rewound and held paused, so the next play or resume
                // starts from 0.
                if (playbackState == Player.STATE_ENDED) {
                    _state.value = _state.value.copy(isPlaying = false, positionMs = 0L)
                    player.seekTo(0L)
                    player.playWhenReady = false
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.i("VoicePlayer", "event=voice_player_is_playing_changed isPlaying=$isPlaying source=$currentSourceId")
                _state.value = _state.value.copy(isPlaying = isPlaying)
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w(
                    "VoicePlayer",
                    "event=voice_player_error code=${error.errorCode} name=${error.errorCodeName} message=${error.message} source=$currentSourceId",
                )
                // Clearing the source ends the poller loop and makes the next play of the same id
                // load it again instead of resuming.
                currentSourceId = null
                _state.value = State(activeSourceId = null, isPlaying = false, positionMs = 0L, durationMs = 0L, speed = lastSpeed)
            }
        }
        player.addListener(l)
        listener = l
        exo = player
    }

    private fun startPoller() {
        pollJob?.cancel()
        pollScope?.cancel()
        val scope = CoroutineScope(Dispatchers.Main)
        pollScope = scope
        pollJob = scope.launch {
            // Reads position/duration straight off the player until it or the active source is gone.
            delay(POLL_INTERVAL_MS)
            while (true) {
                // The loop stops once release clears the player or release or an error clears the
                // source.
                val p = exo ?: break
                val sourceId = currentSourceId ?: break
                val position = runCatching { p.currentPosition }.getOrDefault(0L)
                // An unknown duration is a negative constant, so it is clamped to 0.
                val duration = runCatching { p.duration.coerceAtLeast(0L) }.getOrDefault(0L)
                // The whole state is replaced, which overwrites the values set by pauseOrResume
                // and seekTo on the next tick.
                _state.value = State(activeSourceId = sourceId, isPlaying = p.isPlaying, positionMs = position, durationMs = duration, speed = lastSpeed)
                delay(POLL_INTERVAL_MS)
            }
        }
    }
}
