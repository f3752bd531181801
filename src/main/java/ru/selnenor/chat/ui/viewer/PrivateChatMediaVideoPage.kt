/*
 * Shows one video page of the chat media viewer with an ExoPlayer inside a PlayerView, a centered
 * icon-and-text placeholder, and item helpers that pick overlay text and a share path. The page
 * owns its player: it is built once per context, loaded whenever the item id or retry token
 * changes, and released on disposal. Volume, overlay visibility, the error flag, position and
 * duration all pass through MutableState objects from the caller, so the caller sees what the
 * effects and the player listener write.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.ChatMediaViewerItem

/**
 * Every MutableState parameter is shared with the caller: this page writes overlay, error,
 * position and duration into them, and reads muted and mediaErrorMessage.
 */
@Composable
private fun ChatMediaVideoPage(
    item: ChatMediaViewerItem,
    active: Boolean,
    interactionFocus: Boolean,
    retryToken: Int,
    onAreaTap: () -> Unit,
    onMediaError: (String) -> Unit,
    muted: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
    mediaError: MutableState<Boolean>,
    mediaErrorMessage: MutableState<String?>,
    currentPositionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
) {
    val context = LocalContext.current
    // Keyed on context, so one player survives recompositions; it starts paused so nothing plays
    // before a media item is set.
    val player = remember(context) {
        ExoPlayer.Builder(context.applicationContext).build().apply {
            playWhenReady = false
        }
    }

    // Runs again when the item or retryToken changes, so bumping the token forces a fresh prepare
    // after an error. Without a mediaPath it only reports a fixed message and loads nothing.
    LaunchedEffect(item.id, retryToken) {
        val mediaUrl = item.mediaPath ?: return@LaunchedEffect onMediaError("Видео пока недоступно")

        mediaError.value = false
        player.setMediaItem(MediaItem.fromUri(mediaUrl))
        player.repeatMode = Player.REPEAT_MODE_OFF
        // Kept false through prepare so buffering starts without auto-play; only the last
        // assignment starts playback, and only on the active page.
        player.playWhenReady = false
        player.prepare()
        // Volume is applied here too, because the muted effect reruns only when muted changes, not
        // when a new item loads.
        player.volume = if (muted.value) 0f else 1f
        player.playWhenReady = active
    }

    LaunchedEffect(active, player) {
        player.playWhenReady = active
        // Leaving the page brings the overlay back, so the controls show again when the page
        // returns.
        if (!active) {
            overlayVisible.value = true
        }
    }

    LaunchedEffect(muted.value, player) {
        player.volume = if (muted.value) 0f else 1f
    }

    // Hides the overlay after UI_CHROME_HIDE_DELAY_MS, but only while the page is active, focused
    // and showing it; a change to any key cancels the pending delay, so showing the overlay again
    // restarts the timer.
    LaunchedEffect(active, overlayVisible.value, interactionFocus, player) {
        if (!active || !interactionFocus || !overlayVisible.value) return@LaunchedEffect
        delay(UI_CHROME_HIDE_DELAY_MS)
        if (interactionFocus) overlayVisible.value = false
    }

    LaunchedEffect(active, interactionFocus, player) {
        // Since active is an effect key, the loop ends through cancellation when it turns false.
        // Focus only picks the polling interval, 120 ms or 240 ms.
        while (active) {
            currentPositionMs.value = player.currentPosition.coerceAtLeast(0L)
            val duration = player.duration
            // An unknown duration (C.TIME_UNSET) or any negative value becomes 0, so progress math
            // never sees a negative total.
            durationMs.value = when {
                duration == C.TIME_UNSET -> 0L
                duration < 0L -> 0L
                else -> duration
            }
            delay(if (interactionFocus) 120L else 240L)
        }
    }

    DisposableEffect(player) {
        // Listener keeps the page state in sync with the player and reports playback errors.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    mediaError.value = false
                }
                if (playbackState == Player.STATE_ENDED) {
                    overlayVisible.value = true
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                mediaError.value = true
                onMediaError(mediaErrorMessage.value ?: "Не удалось открыть видео")
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Together with STATE_ENDED, this keeps the overlay up whenever playback is
                // stopped and hides it while playing.
                overlayVisible.value = !isPlaying
            }

            override fun onEvents(player: Player, events: Player.Events) {
                if (events.contains(Player.EVENT_DURATION_CHANGED)) {
                    val duration = player.duration
                    // Uses the same normalization as the polling loop, so the duration updates
                    // even while the loop is not running on an inactive page.
                    durationMs.value = if (duration == C.TIME_UNSET) 0L else duration.coerceAtLeast(0L)
                }
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // After release the player cannot be reused; a new composition builds a fresh one
            // through remember.
            player.release()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onAreaTap,
            ),
    ) {
        // The PlayerView exists only while there is no error; on error it leaves the composition
        // and the placeholder replaces it.
        if (!mediaError.value) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        useController = false
                        controllerAutoShow = false
                        controllerHideOnTouch = false
                        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                        this.player = player
                    }
                },
                update = { playerView ->
                    playerView.player = player
                },
            )
        }

        if (mediaError.value) {
            ChatMediaPlaceholder(
                vector = CorporateIcons.Enum.Link,
                label = mediaErrorMessage.value ?: "Видео пока недоступно",
            )
        }
    }
}

/**
 * Centers a dimmed decorative icon above a dimmed, centered label, filling the page with 32 dp
 * side padding.
 */
@Composable
private fun ChatMediaPlaceholder(
    vector: ImageVector,
    label: String,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(vector, contentDescription = null, tint = Color.White.copy(alpha = 0.75f))
        Spacer(Modifier.height(12.dp))
        Text(label, color = Color.White.copy(alpha = 0.84f), textAlign = TextAlign.Center)
    }
}

/**
 * Takes a non-blank caption first, then a non-blank file name; for caption "  " and fileName
 * "a.mp4" it gives "a.mp4", and it gives null when both are blank.
 */
internal fun ChatMediaViewerItem.overlayText(): String? {
    val caption = this.caption.takeUnless { it.isBlank() }
    if (caption != null) return caption
    return fileName?.takeUnless { it.isBlank() }
}

/**
 * Images fall back to previewPath when mediaPath is null, while video and voice give null without
 * mediaPath. The when covers every ChatMediaKind, so adding a kind will not compile until it is
 * handled here.
 */
private fun ChatMediaViewerItem.sharePath(): String? {
    return when (kind) {
        ChatMediaKind.Image -> mediaPath ?: previewPath
        ChatMediaKind.Video -> mediaPath
        ChatMediaKind.Voice -> mediaPath
    }
}
