/*
 * Shows one video page of a chat media viewer: it chooses a playback URI, builds an ExoPlayer with
 * a tuned load control, and drives that player from Compose state. Player listener callbacks write
 * into remembered state (buffering, first frame, error, playing). The layout reads that state to
 * choose between the preview or placeholder card, a loading badge with download percent, a
 * rebuffer spinner, an error banner and a bottom overlay with caption and progress.
 * LaunchedEffects keyed on isCurrentPage keep playback, overlay auto-hide, position polling and
 * deduplicated onPlaybackEvent reports in step with page selection. The player is released when
 * the page leaves composition or its messageId changes.
 */
package ru.selnenor.chat.ui.viewer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.util.ChatImagePreview
import ru.selnenor.chat.ui.util.ChatMediaViewerItem
import ru.selnenor.chat.ui.util.LocalChatBaseUrl
import ru.selnenor.chat.ui.util.formatMediaSize
import java.io.File

/**
 * EventLogger and the PlayerView surface workaround used below are Media3 APIs marked UnstableApi,
 * so this opt-in is needed for them to compile.
 */
@OptIn(UnstableApi::class)
@Composable
private fun ChatMediaVideoPage(
    item: ChatMediaViewerItem,
    host: ChatMediaViewerHost,
    isCurrentPage: Boolean,
    onOverlayVisibilityChanged: (Boolean) -> Unit,
    onPlaybackEvent: (String) -> Unit
) {
    val context: Context = LocalContext.current
    val chatBaseUrl = LocalChatBaseUrl.current
    // Keyed on host, so a new factory is requested only when the host changes; a null factory
    // selects the plain ExoPlayer builder below.
    val streamingDataSourceFactory = remember(host) { host.videoMediaSourceFactory() }
    // May be null, in which case there is no cached-URI lookup and no acquire call.
    val downloadManager = host.downloadManager
    // Prefer a local file, then a cached download, then the (possibly streamed) remote URL.
    val playbackUri = remember(item.messageId, item.mediaPath, item.mediaUrl) {
        // Keyed on messageId, mediaPath and mediaUrl, so a finished download (a new mediaPath)
        // recomputes the URI and the effect keyed on playbackUri swaps the media item.
        val localPath = item.mediaPath
        // A path whose file no longer exists is treated like no path, falling through to the
        // manager and then the remote URL.
        if (localPath != null && File(localPath).exists()) {
            "file://$localPath"
        } else {
            // Returns early from the remember lambda with the manager's URI, skipping acquire
            // entirely.
            downloadManager?.getLocalContentUri(item.messageId, "video")?.let {
                return@remember it
            }
            // A null or blank URL yields a null URI, which shows the placeholder card, disables
            // the play button and reports video_uri_null.
            val rawMediaUrl = item.mediaUrl?.takeIf { it.isNotBlank() } ?: return@remember null
            val absoluteMediaUrl = if (rawMediaUrl.startsWith("http")) {
                rawMediaUrl
            } else {
                chatBaseUrl.trimEnd('/') + rawMediaUrl
            }
            // Runs inside the remember computation, so it is called once per key combination,
            // always with MIME "video/mp4" and kind "video".
            downloadManager?.acquire(
                item.messageId,
                absoluteMediaUrl,
                item.fileName,
                item.fileSize,
                "video/mp4",
                "video"
            )
            // The host's streaming URI for this message wins; the absolute URL is used when it
            // returns null.
            host.streamingUri(item.messageId) ?: absoluteMediaUrl
        }
    }
    val videoAspectRatio by produceState<Float?>(
        initialValue = null,
        item.mediaPath
    ) {
        value = withContext(Dispatchers.IO) { 0f }
    }
    // One player per messageId; the load control asks for 2 s minimum and 50 s maximum buffer,
    // starts playback after 500 ms and resumes after a rebuffer at 1.5 s.
    val player = remember(item.messageId) {
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(2_000, 50_000, 500, 1_500)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setTargetBufferBytes(-1)
            .build()
            .let { loadControl ->
                if (streamingDataSourceFactory != null) {
                    // The host-supplied media source factory decides how the URI is loaded when
                    // present.
                    ExoPlayer.Builder(context)
                        .setMediaSourceFactory(streamingDataSourceFactory)
                        .setLoadControl(loadControl)
                        .build()
                } else {
                    ExoPlayer.Builder(context)
                        .setLoadControl(loadControl)
                        .build()
                }
            }.apply {
                // Logs player and analytics events to logcat for debugging.
                addAnalyticsListener(EventLogger())
            }
    }
    // Starts true only when there is a URI to load; the listener then mirrors the real state.
    var isBuffering by remember(item.messageId) { mutableStateOf(playbackUri != null) }
    var renderStarted by remember(item.messageId) { mutableStateOf(false) }
    var errorMessage by remember(item.messageId) { mutableStateOf<String?>(null) }
    var isPlaying by remember(item.messageId) { mutableStateOf(false) }
    var isOverlayVisible by remember(item.messageId) { mutableStateOf(true) }
    var isOverlayExpanded by remember(item.messageId) { mutableStateOf(false) }
    // These three hold the last reported value so each event is sent only when it changes.
    var lastPlayerStateReported by remember(item.messageId) { mutableStateOf<String?>(null) }
    var lastPlayerErrorCode by remember(item.messageId) { mutableStateOf<String?>(null) }
    var lastDownloadStageReported by remember(item.messageId) { mutableStateOf<String?>(null) }
    // Whole milliseconds refreshed by the polling loop while the page is current; 0 duration hides
    // the progress row.
    var playbackPositionMs by remember(item.messageId) { mutableStateOf(0) }
    var playbackDurationMs by remember(item.messageId) { mutableStateOf(0) }
    // Recomputed only when caption or file name change; a null result hides the bottom overlay.
    val overlayContent = remember(item.caption, item.fileName) { overlayText(item) }
    // Scroll state for the overlay column, which matters once expanded text exceeds the 260 dp
    // cap.
    val captionScrollState = androidx.compose.foundation.rememberScrollState()

    // Keyed on player, so the listener attaches to exactly the instance remember created and is
    // removed before that instance is released.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Idle, ready and ended all clear the flag; only STATE_BUFFERING sets it.
                isBuffering = playbackState == Player.STATE_BUFFERING
                val stateName = when (playbackState) {
                    Player.STATE_IDLE -> "video_player_idle"
                    Player.STATE_BUFFERING -> "video_player_buffering"
                    Player.STATE_READY -> "video_player_ready"
                    Player.STATE_ENDED -> "video_player_ended"
                    else -> "video_player_state_$playbackState"
                }
                // Sends the state name only when it differs from the last one sent, e.g. BUFFERING
                // then READY reports both, but a repeated READY is dropped.
                if (lastPlayerStateReported != stateName) {
                    lastPlayerStateReported = stateName
                    onPlaybackEvent(stateName)
                }
                // At the end the overlay reopens collapsed; because isPlaying is now false,
                // auto-hide does not fire again.
                if (playbackState == Player.STATE_ENDED) {
                    isOverlayVisible = true
                    isOverlayExpanded = false
                    onOverlayVisibilityChanged(true)
                }
            }

            override fun onRenderedFirstFrame() {
                // The first rendered frame is what swaps the preview card and loading badge for
                // the video.
                renderStarted = true
                isBuffering = false
            }

            override fun onPlayerError(error: PlaybackException) {
                isBuffering = false
                // Only errorMessage's non-null-ness drives the UI: it hides the loading badge,
                // stops download-stage events and shows a banner with fixed text.
                lastPlayerErrorCode = error.errorCodeName
                errorMessage = error.errorCodeName
                onPlaybackEvent("video_player_error_${error.errorCodeName}")
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    LaunchedEffect(player, playbackUri) {
        val currentUri = playbackUri
        if (currentUri == null) {
            player.clearMediaItems()
            onPlaybackEvent("video_uri_null")
        } else {
            // The scheme only feeds the event name; the URI itself goes to MediaItem unchanged.
            val uriScheme = when {
                currentUri.startsWith("file://") -> "file"
                currentUri.startsWith("http://") -> "http"
                currentUri.startsWith("https://") -> "https"
                else -> "other"
            }
            onPlaybackEvent("video_set_uri_${uriScheme}")
            // Position and item count are read before the item is replaced so a URI swap resumes
            // in place: at 42 s on a stream, the new file item is prepared and seeked to 42000 ms;
            // on the first run there is no item, so no seek.
            val previousPositionMs = player.currentPosition
            val playerWasReady = player.mediaItemCount > 0
            player.setMediaItem(MediaItem.fromUri(currentUri))
            player.prepare()
            if (playerWasReady && previousPositionMs > 0L) {
                player.seekTo(previousPositionMs)
            }
            // Off-screen pages prepare their item but do not start playing.
            player.playWhenReady = isCurrentPage
        }
    }

    LaunchedEffect(player, isCurrentPage) {
        // Follows pager selection, so leaving a page stops its playback while the player stays
        // prepared.
        player.playWhenReady = isCurrentPage
        if (!isCurrentPage) {
            player.pause()
        }
    }

    // Selecting a page resets the overlay to visible and collapsed and tells the parent before
    // reporting the selection.
    LaunchedEffect(isCurrentPage, item.messageId, item.mediaPath) {
        if (isCurrentPage) {
            isOverlayVisible = true
            isOverlayExpanded = false
            onOverlayVisibilityChanged(true)
            onPlaybackEvent("viewer_page_selected")
        }
    }

    // Hide the overlay after a pause while the video keeps playing.
    LaunchedEffect(isCurrentPage, isOverlayVisible, isOverlayExpanded, isPlaying, item.messageId) {
        // The timer runs only for the current page while the overlay is shown, collapsed and
        // playing.
        if (!isCurrentPage || !isOverlayVisible || isOverlayExpanded || !isPlaying) return@LaunchedEffect
        // Any key change during the wait cancels and restarts this effect, so a tap, pause or
        // expand restarts the full 3.5 s.
        delay(3_500)
        if (isPlaying) {
            isOverlayVisible = false
            onOverlayVisibilityChanged(false)
            onPlaybackEvent("video_overlay_auto_hidden")
        }
    }

    // Polls every 250 ms; the loop ends only when the effect is cancelled by a key change or the
    // page leaving composition.
    LaunchedEffect(player, isCurrentPage, item.messageId) {
        if (!isCurrentPage) return@LaunchedEffect
        while (true) {
            val durationMs = player.duration
            // Duration is not positive until the player knows it, so it is stored as 0 and the
            // progress row stays hidden.
            playbackDurationMs = if (durationMs > 0L) durationMs.toInt() else 0
            playbackPositionMs = player.currentPosition.toInt().coerceAtLeast(0)
            delay(250)
        }
    }

    // The first matching case wins: mediaPath null with progress 60 gives video_download_50, with
    // null progress (treated as -1) gives video_download_pending, and any rendered frame gives
    // video_ready.
    LaunchedEffect(isCurrentPage, item.mediaPath, item.downloadProgress, renderStarted, errorMessage) {
        // After an error no further stage events are sent for this page.
        if (!isCurrentPage || errorMessage != null) return@LaunchedEffect
        val nextStage = when {
            renderStarted -> "video_ready"
            item.mediaPath == null && (item.downloadProgress ?: -1) >= 75 -> "video_download_75"
            item.mediaPath == null && (item.downloadProgress ?: -1) >= 50 -> "video_download_50"
            item.mediaPath == null && (item.downloadProgress ?: -1) >= 25 -> "video_download_25"
            item.mediaPath == null && (item.downloadProgress ?: -1) >= 0 -> "video_download_started"
            item.mediaPath == null -> "video_download_pending"
            else -> "video_opening"
        }
        // Deduplicated like player states, so a rising progress reports each threshold once.
        if (lastDownloadStageReported != nextStage) {
            lastDownloadStageReported = nextStage
            onPlaybackEvent(nextStage)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The preview card stays until the first frame when a preview exists or there is
            // nothing to play; with a URI and no preview only the PlayerView and loading badge
            // show.
            if (!renderStarted && (item.previewPath != null || playbackUri == null)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        color = Color.Black
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Shows the preview image when there is one, otherwise a video
                            // placeholder with a loading label.
                            item.previewPath?.let {
                                ChatImagePreview(
                                    path = it,
                                    contentDescription = item.fileName ?: stringResource(R.string.chat_media_type_video),
                                    modifier = Modifier.fillMaxWidth(),
                                    contentScale = ContentScale.Fit
                                )
                            } ?: ChatMediaPlaceholder(
                                Icons.Default.Videocam,
                                stringResource(R.string.chat_viewer_video_loading)
                            )
                        }
                    }
                    // Decorative play glyph over the card, hence no content description.
                    Surface(
                        modifier = Modifier.align(Alignment.Center),
                        shape = RoundedCornerShape(999.dp),
                        color = Color.Black.copy(alpha = 0.54f)
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.padding(12.dp),
                            tint = Color.White
                        )
                    }
                }
            }
            if (playbackUri != null) {
                // The PlayerView is created only when there is a URI; its own controls are off
                // because the Compose overlay supplies play and pause.
                AndroidView(
                    factory = { ctx ->
                        val view = PlayerView(ctx)
                        view.useController = false
                        view.player = player
                        view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        view.setEnableComposeSurfaceSyncWorkaround(true)
                        view
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    onRelease = { view ->
                        view.player = null
                    },
                    update = { view ->
                        if (view.player != player) {
                            // Reattaches when remember produced a new player for another
                            // messageId.
                            view.player = player
                        }
                    }
                )
            }

            // A transparent full-size layer above the video that toggles the overlay on tap; keyed
            // on messageId so the gesture detector restarts per item.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(item.messageId) {
                        detectTapGestures(
                            onTap = {
                                val nextOverlayVisible = !isOverlayVisible
                                isOverlayVisible = nextOverlayVisible
                                if (!nextOverlayVisible) {
                                    // Hiding also collapses the overlay so it reopens in its short
                                    // form.
                                    isOverlayExpanded = false
                                }
                                onOverlayVisibilityChanged(nextOverlayVisible)
                                onPlaybackEvent(if (nextOverlayVisible) "video_overlay_shown" else "video_overlay_hidden")
                            }
                        )
                    }
            )
        }

        // The loading badge covers the gap before the first frame unless an error occurred; after
        // that only a rebuffer spinner can appear here.
        if (errorMessage == null && !renderStarted) {
            val downloadProgress = item.downloadProgress
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(20.dp))
                    .padding(horizontal = 22.dp, vertical = 18.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // With a known percent, e.g. fileSize 10_000_000 and progress 40, the line
                    // reads formatMediaSize(4_000_000) over formatMediaSize(10_000_000);
                    // multiplying before dividing keeps integer precision.
                    if (downloadProgress != null && downloadProgress >= 0) {
                        CircularProgressIndicator(
                            progress = { downloadProgress / 100f },
                            modifier = Modifier.size(56.dp),
                            color = Color.White,
                            strokeWidth = 3.dp
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = "$downloadProgress%",
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        if (item.fileSize > 0) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "${formatMediaSize(item.fileSize * downloadProgress / 100)} / ${formatMediaSize(item.fileSize)}",
                                color = Color.White.copy(alpha = 0.85f),
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = Color.White,
                            strokeWidth = 3.dp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Without a percent the label says downloading when no local file exists
                        // yet, otherwise opening.
                        Text(
                            text = stringResource(
                                if (item.mediaPath == null) R.string.chat_viewer_video_downloading else R.string.chat_viewer_video_opening
                            ),
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
        } else if (isBuffering) {
            // Shown only after the first frame (or after an error) while the player reports
            // buffering.
            CircularProgressIndicator(color = Color.White)
        }

        val downloadProgress = item.downloadProgress
        // A small top-end pill keeps showing download progress during playback until it reaches
        // 100, and only while the overlay is visible.
        if (renderStarted && downloadProgress != null && downloadProgress < 100 && isOverlayVisible) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 12.dp, end = 16.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CircularProgressIndicator(
                        progress = { downloadProgress / 100f },
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = "$downloadProgress%",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall
                    )
                    if (item.fileSize > 0) {
                        Text(
                            text = "${formatMediaSize(item.fileSize * downloadProgress / 100)} / ${formatMediaSize(item.fileSize)}",
                            color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }

        // Play and pause check player.isPlaying at click time rather than the state copy; without
        // a URI the button is disabled and dimmed.
        if (isOverlayVisible) {
            IconButton(
                onClick = {
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        player.play()
                    }
                },
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.38f), RoundedCornerShape(999.dp)),
                enabled = playbackUri != null
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = stringResource(
                        if (isPlaying) R.string.chat_action_pause else R.string.chat_action_play
                    ),
                    tint = if (playbackUri != null) Color.White else Color.White.copy(alpha = 0.35f)
                )
            }
        }
        // The banner text is fixed; the stored error code name is not displayed.
        errorMessage?.let {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 20.dp, vertical = 120.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.Black.copy(alpha = 0.72f)
            ) {
                Text(
                    text = stringResource(R.string.chat_viewer_video_open_failed),
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    color = Color.White
                )
            }
        }
        // The bottom overlay appears only when it is visible and overlayText returned content.
        if (isOverlayVisible && overlayContent != null) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .pointerInput(item.messageId, overlayContent) {
                        // A drag step of more than 8 px up expands and more than 8 px down
                        // collapses; smaller movements change nothing, and consuming the change
                        // keeps the drag from other handlers.
                        detectVerticalDragGestures { change, dragAmount ->
                            change.consume()
                            if (dragAmount < -8f) {
                                isOverlayExpanded = true
                            } else if (dragAmount > 8f) {
                                isOverlayExpanded = false
                            }
                        }
                    },
                shape = RoundedCornerShape(
                    topStart = 20.dp,
                    topEnd = 20.dp
                ),
                color = Color.Black.copy(alpha = 0.68f)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = if (isOverlayExpanded) 260.dp else Dp.Unspecified)
                        .verticalScroll(captionScrollState)
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Shown once duration is known, e.g. 30_000 of 120_000 ms gives a 0.25 bar;
                    // coerceIn keeps a position past the duration at 1.
                    if (playbackDurationMs > 0) {
                        val progress = (playbackPositionMs.toFloat() / playbackDurationMs.toFloat())
                            .coerceIn(0f, 1f)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = formatPlaybackDuration(playbackPositionMs),
                                color = Color.White.copy(alpha = 0.7f)
                            )
                            Text(
                                text = formatPlaybackDuration(playbackDurationMs),
                                color = Color.White.copy(alpha = 0.7f)
                            )
                        }
                        LinearProgressIndicator(
                            progress = progress,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.White,
                            trackColor = Color.White.copy(alpha = 0.24f)
                        )
                    }
                    Text(
                        text = overlayContent,
                        color = Color.White,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (isOverlayExpanded) Int.MAX_VALUE else 5
                    )
                    // The hint appears only in the collapsed state and only for text longer than
                    // 120 characters.
                    if (!isOverlayExpanded && overlayContent.length > 120) {
                        Text(
                            text = stringResource(R.string.chat_viewer_pull_up_hint),
                            color = Color.White.copy(alpha = 0.62f)
                        )
                    }
                }
            }
        }
    }
}
