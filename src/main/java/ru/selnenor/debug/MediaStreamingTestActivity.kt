/*
 * Plays one progressive media URL taken from intent extras with ExoPlayer and logs timing
 * milestones measured from onCreate. onCreate reads the extras, optionally empties the injected
 * disk cache, and builds a chain of HTTP source, DefaultDataSource, an optional CacheDataSource
 * and ProgressiveMediaSource. It then sets short buffer thresholds, attaches the logging
 * listeners, and sets the media item, prepares and starts playback in that order. The byte
 * counters and milestone times are shared by every network transfer of one activity instance.
 * onDestroy releases the player kept in activePlayer.
 */
package ru.selnenor.debug

import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.PlayerView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Debug-only tester for progressive streaming with ExoPlayer.
 *
 * Streams a progressive URL, optionally through a disk cache (CacheDataSource), and logs
 * transfer timings, load events, playback states and the time to the first rendered frame.
 *
 * Intent extras:
 * - url (String, required): Remote media URL (progressive).
 * - token (String, optional): Bearer token sent in the Authorization header.
 * - cache (Boolean, optional, default=true): Enable CacheDataSource on disk.
 * - clear_cache (Boolean, optional, default=false): Clear all cache keys before playback.
 * - range_first (Boolean, optional, default=false): Build the media item from a parsed Uri instead of the raw string.
 */
@AndroidEntryPoint
class MediaStreamingTestActivity : Hilt_MediaStreamingTestActivity() {

    private val tag = "MediaStreamTest"
    private var startTime = 0L
    /**
     * -1 means the milestone has not been reached yet. Each is recorded once per activity instance
     * and never reset, so later transfers such as seeks do not move it.
     */
    private var firstByteAt = -1L
    private var first32kAt = -1L
    /**
     * Running total over all network transfers, not per transfer, so onTransferEnd prints the
     * cumulative count.
     */
    private var bytesTransferred = 0L
    /**
     * Kept so onDestroy can release the player; stays null if onCreate finishes early for a
     * missing url.
     */
    private var activePlayer: ExoPlayer? = null

    @Inject
    lateinit var simpleCache: SimpleCache

    /**
     * For example, onCreate at elapsedRealtime 10_000 and a callback at 10_350 returns 350, logged
     * as "+350 ms".
     */
    private fun ms(): Long = SystemClock.elapsedRealtime() - startTime

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set right after super so every later log line, including the cache clearing, shares this
        // baseline.
        startTime = SystemClock.elapsedRealtime()

        val url = intent.getStringExtra("url")
        val token = intent.getStringExtra("token")
        val useCache = intent.getBooleanExtra("cache", true)
        val rangeFirst = intent.getBooleanExtra("range_first", false)
        val clearCache = intent.getBooleanExtra("clear_cache", false)

        Log.i(tag, "+0 ms | onCreate url=$url cache=$useCache clear_cache=$clearCache range_first=$rangeFirst")

        // Returning here before the cache or player is touched leaves activePlayer null.
        if (url.isNullOrBlank()) {
            Log.e(tag, "missing url extra; finishing")
            finish()
            return
        }

        if (clearCache) {
            val before = Pair(simpleCache.keys.size, simpleCache.cacheSpace)
            // The keys are copied to a list first, so the loop walks a fixed snapshot while
            // removeResource deletes each key's data.
            simpleCache.keys.toList().forEach { simpleCache.removeResource(it) }
            // before is captured ahead of the loop so the line shows the change, e.g. keys=3
            // bytes=5000000 -> keys=0 bytes=0.
            Log.i(tag, "+${ms()} ms | CLEARED cache: keys=${before.first} bytes=${before.second} -> keys=${simpleCache.keys.size} bytes=${simpleCache.cacheSpace}")
        }

        val playerView = PlayerView(this).apply {
            useController = false
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        setContentView(playerView)

        // --- Data sources ---
        val tListener = object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                Log.i(tag, "+${ms()} ms | onTransferInitializing network=$isNetwork uri=${dataSpec.uri} pos=${dataSpec.position} len=${dataSpec.length}")
            }

            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                Log.i(tag, "+${ms()} ms | onTransferStart  network=$isNetwork uri=${dataSpec.uri} pos=${dataSpec.position} len=${dataSpec.length}")
            }

            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {
                // The listener is attached only to the HTTP factory, so reads served from the
                // cache never reach it; with a fully cached file no FIRST BYTE line appears.
                if (!isNetwork) return
                if (firstByteAt < 0) {
                    firstByteAt = ms()
                    Log.i(tag, "+$firstByteAt ms | FIRST BYTE from network (${bytes} bytes)")
                }
                bytesTransferred += bytes
                // Threshold is 32768 bytes. With 16384-byte chunks, the second chunk brings the
                // total to 32768 and records the time. It matches the 32 KB continue-loading check
                // interval set on the media source factory.
                if (first32kAt < 0 && bytesTransferred >= 32 * 1024) {
                    first32kAt = ms()
                    Log.i(tag, "+$first32kAt ms | FIRST 32 KB delivered (${bytesTransferred} total)")
                }
            }

            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                Log.i(tag, "+${ms()} ms | onTransferEnd network=$isNetwork totalBytes=$bytesTransferred")
            }
        }

        // 15 s connect and read timeouts; cross-protocol redirects let an http URL redirect to
        // https and the reverse.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("SelnenorAndroid/Media3-Test")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
            .setTransferListener(tListener)
            .apply {
                // No Authorization header is sent when the token is missing or blank.
                if (!token.isNullOrBlank()) {
                    setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
                }
            }

        // DefaultDataSource routes http(s) URIs to httpFactory and handles local schemes itself,
        // so local files bypass tListener.
        val upstream = DefaultDataSource.Factory(
            this,
            httpFactory,
        )

        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache read error fall back to the upstream source for
        // the rest of the request instead of failing playback.
        val dataSourceFactory = if (useCache) {
            CacheDataSource.Factory()
                .setCache(simpleCache)
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        } else {
            upstream
        }

        // Progressive MediaSource
        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
            .setContinueLoadingCheckIntervalBytes(32 * 1024)

        // --- LoadControl: short buffers before playback starts ---
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 2_000,
                /* maxBufferMs = */ 50_000,
                /* bufferForPlaybackMs = */ 500,
                /* bufferForPlaybackAfterRebufferMs = */ 1_500,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // With the load control above, playback starts once 500 ms is buffered (1.5 s after a
        // rebuffer), and loading continues up to 50 s ahead.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()
            .also { activePlayer = it }

        // EventLogger writes its own detailed event log alongside the milestone lines here.
        player.addAnalyticsListener(EventLogger())

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Maps the player state constants to readable names; any other value logs "?".
                val name = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "?"
                }
                Log.i(tag, "+${ms()} ms | state=$name")
            }

            // Final milestone: elapsed time from onCreate to the first video frame on screen.
            override fun onRenderedFirstFrame() {
                Log.i(tag, "+${ms()} ms | RENDERED FIRST FRAME ✅")
            }

            // Errors are only logged; the player is not retried and the activity keeps running.
            override fun onPlayerError(error: PlaybackException) {
                Log.e(tag, "+${ms()} ms | onPlayerError: ${error.errorCodeName} ${error.message}")
            }
        })

        // Attaching the view supplies the video surface; without it no frame would render and
        // onRenderedFirstFrame would not fire.
        playerView.player = player

        // pos and len come from each load's DataSpec; len is -1 (C.LENGTH_UNSET) for an open-ended
        // request.
        val loggingAnalyticsListener = object : AnalyticsListener {
            override fun onLoadStarted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
            ) {
                Log.i(tag, "+${ms()} ms | onLoadStarted uri=${loadEventInfo.uri} pos=${loadEventInfo.dataSpec.position} len=${loadEventInfo.dataSpec.length}")
            }

            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
            ) {
                Log.i(tag, "+${ms()} ms | onLoadCompleted bytesLoaded=${loadEventInfo.bytesLoaded} duration=${loadEventInfo.loadDurationMs}ms")
            }

            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: java.io.IOException,
                wasCanceled: Boolean,
            ) {
                Log.e(tag, "+${ms()} ms | onLoadError uri=${loadEventInfo.uri} err=${error.message}")
            }
        }
        player.addAnalyticsListener(loggingAnalyticsListener)

        Log.i(tag, "+${ms()} ms | setMediaItem")
        // Both branches create a MediaItem from the same URL; one parses it into a Uri first.
        if (rangeFirst) {
            val probeUri = Uri.parse(url)
            player.setMediaItem(MediaItem.fromUri(probeUri))
        } else {
            player.setMediaItem(MediaItem.fromUri(url))
        }
        Log.i(tag, "+${ms()} ms | prepare()")
        // setMediaItem must come before prepare; preparing an empty playlist would leave nothing
        // to load.
        player.prepare()
        Log.i(tag, "+${ms()} ms | playWhenReady=true")
        // Set after prepare, so playback starts as soon as the buffer threshold is met.
        player.playWhenReady = true
    }

    override fun onDestroy() {
        // Releasing frees decoders and network connections before the activity goes away; clearing
        // the field prevents a second release.
        activePlayer?.release()
        activePlayer = null
        super.onDestroy()
    }
}
