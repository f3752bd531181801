/*
 * Wraps one lazily built ExoPlayer that plays a single source at a time, either as a muted looping
 * preview through play or as an unmuted single pass through expand. A new source id stops the
 * player and loads the new uri; the same id only resumes or rewinds. Playback facts go out through
 * a StateFlow that is written both by listener callbacks and by a main-thread poller. stop clears
 * the source but keeps the player for reuse, while release destroys it, and ensurePlayer rebuilds
 * it on the next call.
 */
package ru.selnenor.chat.core.media

import android.content.Context
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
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
 * mediaSourceFactoryProvider is called when the player is built and again on every source change.
 * When it returns null at build time, a default HTTP factory is set up and accessTokenProvider is
 * read once, so a later token change takes effect only after release.
 */
class RoundVideoPlayer(
    private val context: Context,
    private val mediaSourceFactoryProvider: () -> MediaSource.Factory? = { null },
    private val accessTokenProvider: () -> String? = { null },
) {
    // Immutable snapshot for observers; the defaults describe an idle, muted player.
    data class State(
        val activeSourceId: String? = null,
        val isPlaying: Boolean = false,
        val isMuted: Boolean = true,
        val isExpanded: Boolean = false,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
    )

    companion object {
        /**
         * At 60 ms the poller publishes about 16 snapshots per second.
         */
        private const val POLL_INTERVAL_MS = 60L
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var exo: ExoPlayer? = null
    private var listener: Player.Listener? = null
    private var currentSourceId: String? = null
    // muted and expanded record what was last applied to volume and repeat mode, and the poller
    // copies them into each State.
    private var muted: Boolean = true
    private var expanded: Boolean = false
    private var pollJob: Job? = null
    private var pollScope: CoroutineScope? = null

    /** Returns the shared player, creating it on first use. */
    fun getPlayer(): ExoPlayer = ensurePlayer()

    /** Starts muted looped playback of [sourceId]; ignored while a video is expanded. */
    fun play(sourceId: String, uri: String) {
        ensurePlayer()
        val p = exo ?: return
        // While an expanded video is showing, previews of any source are ignored until stop resets
        // expanded.
        if (expanded) return
        if (currentSourceId != sourceId) {
            currentSourceId = sourceId
            // Every source switch starts muted, whatever the previous mute state was.
            muted = true
            val factory = mediaSourceFactoryProvider()
            // Stopping first drops the old source before the new item is set and prepared.
            p.stop()
            if (factory != null) {
                p.setMediaSource(factory.createMediaSource(MediaItem.fromUri(uri)))
            } else {
                p.setMediaItem(MediaItem.fromUri(uri))
            }
            p.volume = 0f
            p.repeatMode = Player.REPEAT_MODE_ALL
            p.prepare()
            p.playWhenReady = true
            Log.i(
                "RoundVideoPlayer",
                "event=round_video_play source=" + sourceId + " factory=" +
                    (if (factory != null) "host" else "fallback") + " uri_scheme=" +
                    uri.substringBefore("://", "?")
            )
            // State is replaced whole, so the old position and duration are dropped; the poller
            // and the READY callback fill them in again.
            _state.value = State(activeSourceId = sourceId, isPlaying = true, isMuted = true)
            startPoller()
            return
        }
        // Same source: resume only if paused, keeping the current position and mute state.
        if (!p.playWhenReady) {
            p.playWhenReady = true
        }
    }

    fun toggleMute(): Boolean {
        // With no player or no source, the unchanged flag is returned, so the caller sees no
        // toggle.
        val p = exo ?: return muted
        if (currentSourceId == null) return muted
        muted = !muted
        p.volume = if (muted) 0f else 1f
        Log.i("RoundVideoPlayer", "event=round_video_mute_toggle source=" + currentSourceId + " muted=" + muted)
        _state.value = _state.value.copy(isMuted = muted)
        return muted
    }

    fun expand(sourceId: String, uri: String) {
        ensurePlayer()
        val p = exo ?: return
        // Unlike play, this path ignores expanded; for the same source it rewinds to the start
        // instead of reloading.
        if (currentSourceId != sourceId) {
            currentSourceId = sourceId
            val factory = mediaSourceFactoryProvider()
            p.stop()
            if (factory != null) {
                p.setMediaSource(factory.createMediaSource(MediaItem.fromUri(uri)))
            } else {
                p.setMediaItem(MediaItem.fromUri(uri))
            }
            p.prepare()
        } else {
            p.seekTo(0)
        }
        expanded = true
        muted = false
        p.volume = 1f
        // Repeat is off so playback can reach STATE_ENDED, which the listener turns into stop()
        // while expanded.
        p.repeatMode = Player.REPEAT_MODE_OFF
        p.playWhenReady = true
        Log.i(
            "RoundVideoPlayer",
            "event=round_video_expand source=" + sourceId + " uri_scheme=" + uri.substringBefore("://", "?")
        )
        // Right after prepare the duration is usually unset and negative, so it becomes 0 until
        // the READY callback updates it.
        _state.value = State(activeSourceId = sourceId, isPlaying = true, isMuted = false, isExpanded = true, durationMs = runCatching { p.duration.coerceAtLeast(0L) }.getOrDefault(0L))
        startPoller()
    }

    fun togglePlayPause(): Boolean {
        val p = exo ?: return false
        if (currentSourceId == null) return false
        // Example: if the player is ended with playWhenReady true, next is true and the seek below
        // restarts from 0; otherwise next is the inverse of playWhenReady.
        val ended = p.playbackState == Player.STATE_ENDED
        val next = when {
            ended -> true
            p.playWhenReady -> false
            else -> true
        }
        if (ended) p.seekTo(0)
        p.playWhenReady = next
        Log.i("RoundVideoPlayer", "event=round_video_playpause source=" + currentSourceId + " playing=" + p.playWhenReady)
        // This reflects the requested state; onIsPlayingChanged and the poller later correct it to
        // actual playback.
        _state.value = _state.value.copy(isPlaying = p.playWhenReady)
        return next
    }

    fun isActive(sourceId: String): Boolean = currentSourceId == sourceId

    // The source is kept so resume continues the same item, and the poller keeps running.
    fun pauseForBackground() {
        exo?.playWhenReady = false
        _state.value = _state.value.copy(isPlaying = false)
    }

    fun resume() {
        if (currentSourceId == null) return
        // No State write here; the listener and the poller report the change.
        exo?.playWhenReady = true
    }

    // The ExoPlayer and its listener are kept so the next play reuses them. The poller is
    // cancelled so the default State is not overwritten.
    fun stop() {
        val p = exo ?: return
        if (currentSourceId == null) return
        p.playWhenReady = false
        p.stop()
        p.clearMediaItems()
        currentSourceId = null
        muted = true
        expanded = false
        pollJob?.cancel()
        pollScope?.cancel()
        pollJob = null
        pollScope = null
        _state.value = State()
    }

    // Unlike stop, this runs even with no source; exceptions from release are swallowed so the
    // fields are still reset.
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
        muted = true
        expanded = false
        _state.value = State()
    }

    private fun ensurePlayer(): ExoPlayer {
        exo?.let { return it }
        val builder = ExoPlayer.Builder(context)
        // Only without an external factory: a progressive HTTP source with 15 s timeouts that may
        // follow redirects between http and https.
        if (mediaSourceFactoryProvider() == null) {
            val ds = DefaultHttpDataSource.Factory()
                .setUserAgent("SelnenorAndroid/RoundNote")
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(true)
            val token = accessTokenProvider()
            // The bearer header is added only for a non-blank token, captured once when the player
            // is built.
            if (!token.isNullOrBlank()) {
                ds.setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
            }
            builder.setMediaSourceFactory(ProgressiveMediaSource.Factory(ds))
        }
        val p = builder.build()
        p.volume = 0f // starts muted
        p.repeatMode = Player.REPEAT_MODE_ALL
        val l = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    _state.value = _state.value.copy(durationMs = runCatching { p.duration.coerceAtLeast(0L) }.getOrDefault(0L))
                } else if (playbackState == Player.STATE_ENDED && expanded) {
                    Log.i("RoundVideoPlayer", "event=round_video_ended_stop source=" + currentSourceId)
                    stop()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.value = _state.value.copy(isPlaying = isPlaying)
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w(
                    "RoundVideoPlayer",
                    "event=round_video_error code=" + error.errorCode + " name=" + error.errorCodeName +
                        " message=" + error.message + " source=" + currentSourceId
                )
            }
        }
        p.addListener(l)
        listener = l
        exo = p
        return p
    }

    private fun startPoller() {
        pollJob?.cancel()
        pollScope?.cancel()
        // Each start creates a fresh main-thread scope, and the cancel above ensures only one
        // poller runs.
        val scope = CoroutineScope(Dispatchers.Main)
        pollScope = scope
        pollJob = scope.launch {
            delay(POLL_INTERVAL_MS)
            while (true) {
                // The loop ends once the player is released or the source is cleared.
                val p = exo ?: return@launch
                val sourceId = currentSourceId ?: return@launch
                val pos = runCatching { p.currentPosition }.getOrDefault(0L)
                val dur = runCatching { p.duration.coerceAtLeast(0L) }.getOrDefault(0L)
                // A full rebuild means listener-written isPlaying and duration are overwritten on
                // every tick.
                _state.value = State(
                    activeSourceId = sourceId,
                    isPlaying = p.isPlaying,
                    isMuted = muted,
                    isExpanded = expanded,
                    positionMs = pos,
                    durationMs = dur,
                )
                delay(POLL_INTERVAL_MS)
            }
        }
    }
}
