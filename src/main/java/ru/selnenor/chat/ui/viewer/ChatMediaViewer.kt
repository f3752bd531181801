/*
 * Shows chat media items in a full-screen dialog with a horizontal pager, opening on the item
 * whose message id matches. ChatMediaViewerDialog owns the shared state (pager state, a
 * scroll-enabled flag and the current video's chrome-visibility flag) and hands it to
 * ChatMediaViewerContent, which draws ViewerRoot plus optional previous and next buttons. Children
 * write back only through callbacks that set those MutableStates. From them the dialog works out
 * whether viewer controls show and which share Uri to offer. Each settled page is reported to
 * onItemSettled.
 */
package ru.selnenor.chat.ui.viewer

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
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
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.media.chatMediaContentUri
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.util.ChatImagePreview
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.ChatMediaViewerItem
import ru.selnenor.chat.ui.util.LocalChatBaseUrl
import ru.selnenor.chat.ui.util.formatMediaSize
import ru.selnenor.chat.ui.util.localePopupConfiguration
import ru.selnenor.chat.ui.util.localePopupProviders

// Full-screen media viewer: opens on the item with the given message id, pages through all
// items and reports the settled item.
@Composable
fun ChatMediaViewerDialog(
    items: List<ChatMediaViewerItem>,
    initialMessageId: String,
    viewerTitle: String,
    showNavigationButtons: Boolean,
    onDismiss: () -> Unit,
    onItemSettled: (ChatMediaViewerItem) -> Unit = {},
    onVideoEvent: (ChatMediaViewerItem, String) -> Unit = { _: ChatMediaViewerItem, _: String -> },
    host: ChatMediaViewerHost = LocalChatMediaViewerHost.current,
) {
    // An empty list returns before any state is remembered, so no dialog is shown and the pager is
    // never built with zero pages.
    if (items.isEmpty()) {
        return
    }

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // indexOfFirst yields -1 when no id matches, and takeIf turns that into the fallback page 0.
    // For ids [a, b, c], "b" opens page 1 and "z" opens page 0.
    val initialPage = items.indexOfFirst { it.messageId == initialMessageId }.takeIf { it >= 0 } ?: 0
    // initialPage is only used when the pager state is first created, so a later initialMessageId
    // does not move the pager.
    val pagerState = rememberPagerState(initialPage) { items.size }
    // ViewerRoot switches swiping off and on through onScrollEnabledChange.
    val pagerScrollEnabled = remember { mutableStateOf(true) }
    val currentVideoChromeVisible = remember { mutableStateOf(true) }

    // currentPage changes during a swipe, so this item and the values derived from it follow the
    // page nearest the viewport, not the settled one.
    val currentItem = items.getOrNull(pagerState.currentPage)
    // Recomputed on every recomposition for the current item. It is null when there is no current
    // item.
    val currentShareUri = currentItem?.let { item ->
        resolveShareUri(context, item, host.downloadManager)
    }
    // Controls are hidden only while a video has hidden its own chrome.
    val currentViewerControlsVisible = !(currentItem?.kind == ChatMediaKind.Video && !currentVideoChromeVisible.value)

    // Keyed on settledPage and items, so it reports once per settle and again when the list
    // changes, but not on every page passed mid-swipe.
    LaunchedEffect(pagerState.settledPage, items) {
        items.getOrNull(pagerState.settledPage)?.let(onItemSettled)
    }
    // Resets to visible whenever the current item changes, so a video that hid its chrome does not
    // leave the controls hidden on the next item.
    LaunchedEffect(currentItem?.messageId, currentItem?.kind) {
        currentVideoChromeVisible.value = true
    }

    // Read in the caller's composition and provided again inside the dialog content below.
    val dialogCompositionLocalProviders = localePopupProviders()

    // usePlatformDefaultWidth = false lets the black surface fill the screen instead of the
    // platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val view = LocalView.current
        // window is null when the view's parent is not a DialogWindowProvider. The effect below
        // reruns if the window changes.
        val window = (view.parent as? DialogWindowProvider)?.window
        LaunchedEffect(window) {
            ChatMediaDialogWindowEffect(window)
        }
        CompositionLocalProvider(*dialogCompositionLocalProviders) {
            ChatMediaViewerContent(
                pagerState = pagerState,
                showNavigationButtons = showNavigationButtons,
                currentViewerControlsVisible = currentViewerControlsVisible,
                items = items,
                coroutineScope = coroutineScope,
                currentItem = currentItem,
                pagerScrollEnabled = pagerScrollEnabled,
                host = host,
                currentVideoChromeVisible = currentVideoChromeVisible,
                currentShareUri = currentShareUri,
                onDismiss = onDismiss,
                viewerTitle = viewerTitle,
                onVideoEvent = onVideoEvent
            )
        }
    }
}

// region UI

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ChatMediaViewerContent(
    pagerState: PagerState,
    showNavigationButtons: Boolean,
    currentViewerControlsVisible: Boolean,
    items: List<ChatMediaViewerItem>,
    coroutineScope: CoroutineScope,
    currentItem: ChatMediaViewerItem?,
    pagerScrollEnabled: MutableState<Boolean>,
    host: ChatMediaViewerHost,
    currentVideoChromeVisible: MutableState<Boolean>,
    currentShareUri: Uri?,
    onDismiss: () -> Unit,
    viewerTitle: String,
    onVideoEvent: (ChatMediaViewerItem, String) -> Unit,
) {
    val cfg = localePopupConfiguration()
    val strings = mediaViewerStrings(cfg)

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .semantics { this.testTagsAsResourceId = true },
        color = Color.Black,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            ViewerRoot(
                items = items,
                pagerState = pagerState,
                currentItem = currentItem,
                scrollEnabled = pagerScrollEnabled.value,
                host = host,
                onVideoChromeVisibilityChange = {
                    currentVideoChromeVisible.value = it
                },
                onScrollEnabledChange = { pagerScrollEnabled.value = it },
                strings = strings,
                currentViewerControlsVisible = currentViewerControlsVisible,
                viewerTitle = viewerTitle,
                onDismiss = onDismiss,
                currentShareUri = currentShareUri,
                onVideoEvent = onVideoEvent
            )
            // Navigation buttons only appear when enabled and there is more than one item.
            if (showNavigationButtons && items.size > 1) {
                // With 3 items, page 0 shows only the right button, page 1 both, and page 2 only
                // the left one.
                if (pagerState.currentPage > 0) {
                    MediaViewerNavButton(
                        modifier = Modifier.align(Alignment.CenterStart),
                        icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        description = strings.previous,
                        onClick = {
                            coroutineScope.launch {
                                // The target is taken from currentPage at click time. It is
                                // launched in the dialog's coroutine scope because
                                // animateScrollToPage suspends.
                                pagerState.animateScrollToPage(pagerState.currentPage - 1)
                            }
                        },
                    )
                }
                if (pagerState.currentPage < items.lastIndex) {
                    MediaViewerNavButton(
                        modifier = Modifier.align(Alignment.CenterEnd),
                        icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        description = strings.next,
                        onClick = {
                            coroutineScope.launch {
                                pagerState.animateScrollToPage(pagerState.currentPage + 1)
                            }
                        },
                    )
                }
            }
        }
    }
}

// endregion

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

/**
 * EventLogger and the PlayerView surface workaround used below are Media3 APIs marked UnstableApi,
 * so this opt-in is needed for them to compile.
 */
@OptIn(UnstableApi::class)
@Composable
internal fun ChatMediaVideoPage(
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
    val overlayContent = remember(item.caption, item.fileName) { item.overlayText() }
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
                                    scale = ContentScale.Fit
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
                            progress = { progress },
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

/*
 * Helpers for the chat media viewer that format message timestamps and playback durations, share a
 * media item through the system chooser, and read a video's on-screen aspect ratio. Sharing runs
 * in two steps: resolveShareUri finds a content URI, preferring the download manager's cached copy
 * and then a file on disk, and shareMediaItem wraps that URI in a send intent. Every helper
 * returns null or an empty result, or does nothing, rather than throwing.
 */

/**
 * If the date before 'T' matches today's local date, only the first five characters after 'T' are
 * shown. Any other ten-character date is reordered into day.month.year. Input with no 'T' gives an
 * empty date part and is returned unchanged.
 */
internal fun formatViewerTimestamp(createdAt: String?): String {
    if (createdAt.isNullOrBlank()) return ""
    val datePart = createdAt.substringBefore('T', "")
    val timePart = createdAt.substringAfter('T', "").take(5)
    val todayPart = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    return when {
        datePart == todayPart && timePart.length == 5 -> timePart
        datePart.length == 10 -> {
            val day = datePart.substring(8, 10)
            val month = datePart.substring(5, 7)
            val year = datePart.substring(0, 4)
            "$day.$month.$year"
        }

        else -> createdAt
    }
}

/**
 * For example, 3725000 ms is 3725 s and gives "1:02:05", while 65000 ms gives "01:05". Negative
 * input is clamped to "00:00".
 */
internal fun formatPlaybackDuration(durationMs: Int): String {
    val totalSeconds = (durationMs / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

internal fun resolveShareUri(
    context: Context,
    item: ChatMediaViewerItem,
    downloadManager: MediaDownloadManager?,
): Uri? {
    val kindKey = when (item.kind) {
        ChatMediaKind.Image -> "image"
        ChatMediaKind.Video -> "video"
        ChatMediaKind.Voice -> "voice"
    }
    // Exceptions from the download manager count as a cache miss, so the file fallback still runs.
    val cachedContentUri = runCatching {
        downloadManager?.getLocalContentUri(item.messageId, kindKey)
    }.getOrNull()
    if (cachedContentUri != null) {
        return Uri.parse(cachedContentUri)
    }

    val path = item.sharePath() ?: return null
    val shareFile = File(path)
    // A missing file returns null, and shareMediaItem then does nothing.
    if (!shareFile.exists()) return null
    return chatMediaContentUri(context, shareFile)
}

internal fun shareMediaItem(
    context: Context,
    item: ChatMediaViewerItem,
    downloadManager: MediaDownloadManager?,
) {
    val contentUri = resolveShareUri(context, item, downloadManager) ?: return
    // An explicit MIME type wins; otherwise a wildcard type matching the media kind is used.
    val mime = item.mimeType ?: when (item.kind) {
        ChatMediaKind.Image -> "image/*"
        ChatMediaKind.Video -> "video/*"
        ChatMediaKind.Voice -> "audio/*"
    }

    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, contentUri)
        // Without this flag the receiving app could not read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // A failure to start the chooser is swallowed, so sharing fails silently.
    runCatching {
        context.startActivity(
            Intent.createChooser(sendIntent, context.getString(R.string.chat_viewer_share)),
        )
    }
}

/**
 * For example, 1920x1080 with rotation 90 gives 1080/1920 = 0.5625. Missing or non-positive
 * dimensions, or any read error, give null.
 */
internal fun readVideoAspectRatio(videoPath: String): Float? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(videoPath)
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toFloatOrNull() ?: return null
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toFloatOrNull() ?: return null
        val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toIntOrNull() ?: 0
        // A quarter-turn rotation swaps the displayed width and height.
        val rotatedForDisplay = rotation == 90 || rotation == 270
        val effectiveWidth = if (rotatedForDisplay) height else width
        val effectiveHeight = if (rotatedForDisplay) width else height
        if (effectiveWidth > 0f && effectiveHeight > 0f) effectiveWidth / effectiveHeight else null
    } catch (_: Exception) {
        null
    } finally {
        // Runs on every exit, including the early null returns.
        runCatching { retriever.release() }
    }
}
