/*
 * Renders one chat message row in Compose. System messages become a centered pill with a timestamp
 * and return early. Every other message gets a swipeable row with an optional selection checkbox,
 * a tinted bubble showing text and time, and inline keyboard buttons below it. The media kind is
 * resolved once per change in the media fields; it triggers an image-preview request, names the
 * measurement tag and decides whether the round-video expansion applies. Swipe state lives in an
 * Animatable keyed by message id: drag callbacks move it, fire a haptic once past a threshold, and
 * on release may call onSwipeReply before springing back.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.InlineKeyboardButton
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.chatMeasure
import ru.selnenor.chat.ui.util.formatTime
import ru.selnenor.chat.ui.util.resolveChatMediaKind

/**
 * Shared default for both positionProvider and durationProvider. Because it is one top-level
 * value, the default argument is the same lambda instance on every call.
 */
val ZeroPositionMs: () -> Long = { 0L }

/**
 * The caller owns selection, highlight, playback and expansion flags and receives every
 * interaction through callbacks. The only local state is the swipe offset and its haptic latch.
 */
@Composable
fun ChatMessageBubble(
    message: Message,
    currentUserId: String,
    colors: ChatUiColors,
    isPinned: Boolean = false,
    showTail: Boolean = true,
    isSelected: Boolean = false,
    isHighlighted: Boolean = false,
    isSearchMatch: Boolean = false,
    selectionMode: Boolean = false,
    imagePreviewPath: String? = null,
    mediaDurationSec: Int? = null,
    isPlaying: Boolean = false,
    isExpanded: Boolean = false,
    onClick: (Message) -> Unit = {},
    onButtonClick: (InlineKeyboardButton, Message) -> Unit = { _, _ -> },
    onReply: (Message) -> Unit = {},
    onEnsureImagePreview: (Message) -> Unit = {},
    onLongClick: (Message) -> Unit = {},
    onUrlClick: (String) -> Unit = {},
    onMediaDone: (String, String) -> Unit = { _, _ -> },
    onMediaError: (String, String) -> Unit = { _, _ -> },
    onMediaInfo: (String, String, List<String>) -> Unit = { _, _, _ -> },
    onMediaState: (String, String, String, Boolean) -> Unit = { _, _, _, _ -> },
    onOpenThread: (Message) -> Unit = {},
    onBubbleClick: () -> Unit = {},
    onBubbleLongClick: () -> Unit = {},
    onSwipeReply: () -> Unit = {},
    onOpen: (Message) -> Unit = {},
    imageUrl: String? = null,
    isOwnLocal: Boolean = false,
    positionProvider: () -> Long = ZeroPositionMs,
    startPositionMs: Long = 0L,
    animationStep: Float = 1f,
    onAction: (Message) -> Unit = {},
    onMediaClick: (Message) -> Unit = {},
    isUploading: Boolean = false,
    onSenderClick: ((Message) -> Unit)? = null,
    fileName: String? = null,
    player: Player? = null,
    playingMessageId: String? = null,
    isOutgoing: Boolean = true,
    isRead: Boolean = false,
    isRoundPlaying: Boolean = false,
    durationProvider: () -> Long = ZeroPositionMs,
    durationMs: Long = 0L,
    onRetry: (Message) -> Unit = {}
) {
    // Ownership comes from comparing the sender id with currentUserId. It picks the side padding,
    // the alignment, which bottom corner is cut and the bubble color.
    val isOwn = message.senderId == currentUserId
    val isSystem = message.mediaType == "system"
    // Keyed on the three media fields, so resolveChatMediaKind reruns only when one of them
    // changes.
    val mediaKind = remember(message.mediaType, message.mediaMimeType, message.mediaFileName) {
        resolveChatMediaKind(message.mediaType, message.mediaMimeType, message.mediaFileName)
    }
    // Consulted only when the kind resolves to null, to choose between the "file" and "text"
    // measurement labels.
    val hasMedia = mediaKind != null || !message.mediaUrl.isNullOrBlank() || !message.mediaFileName.isNullOrBlank()
    // A video that has no playable source yet: taps on it are swallowed
    val isVideo = mediaKind == ChatMediaKind.Video && message.mediaUrl.isNullOrBlank() && imagePreviewPath == null && !isExpanded
    // A round video expands only while it is round, a video, the message named by
    // playingMessageId, and isRoundPlaying is set.
    val isRoundVideo = message.isRound && mediaKind == ChatMediaKind.Video
    val shouldExpand = isRoundVideo && playingMessageId == message.id && isRoundPlaying

    // Screen width minus 24dp, capped at 380dp. For example, a 360dp screen gives 336dp and a
    // 420dp screen gives 396dp, which is capped to 380dp.
    val maxWidth = (LocalConfiguration.current.screenWidthDp - 24).coerceAtMost(380).dp
    // Springs between 0 and 1 with stiffness 400. It drives the round-video padding, bias and
    // width interpolations further down.
    val expandFraction by animateFloatAsState(
        if (shouldExpand) 1f else 0f,
        spring(stiffness = 400f),
        label = "roundExpandFraction"
    )
    val boxWidth = lerp(200.dp, maxWidth, expandFraction)
    // Horizontal bias starts at +1 (end) for own messages and -1 (start) for others, and shrinks
    // toward 0 (center) as the video expands. For example, an own message at fraction 0.25 gets a
    // bias of 0.75.
    val align = (if (isOwn) 1f else -1f) * (1f - expandFraction)

    // Restarts whenever the id, kind or preview path changes. It asks for a preview only for
    // non-geo images that have none, so once imagePreviewPath arrives it stops requesting.
    LaunchedEffect(message.id, mediaKind, imagePreviewPath) {
        if (mediaKind == ChatMediaKind.Image && message.geo == null && imagePreviewPath == null) {
            onEnsureImagePreview(message)
        }
    }

    // Rows whose mediaType is "system" bypass swipe, selection and the bubble entirely.
    if (isSystem) {
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Surface(shape = RoundedCornerShape(999.dp), color = colors.surfaceVariant) {
                Text(text = message.content, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = colors.textSecondary, style = androidx.compose.material3.MaterialTheme.typography.labelMedium, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
            Spacer(Modifier.height(4.dp))
            Text(text = formatTime(message.createdAt), color = colors.textHint, style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
        }
        return
    }

    val density = LocalDensity.current
    // Drags are clamped to 96dp and a reply needs 56dp. At density 2.0 these are 192px and 112px.
    val maxSwipePx = with(density) { 96.dp.toPx() }
    val replyTriggerPx = with(density) { 56.dp.toPx() }
    // Keyed on message.id, so a composition slot reused for another message starts unswiped.
    val offsetX = remember(message.id) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Latch that makes the haptic fire once per drag. Both drag end and drag cancel reset it.
    var firedThreshold by remember(message.id) { mutableStateOf(false) }
    // A leftward drag makes the offset negative. For example, -28dp gives 0.5, and anything past
    // 56dp clamps to 1.
    val revealProgress = (-offsetX.value / replyTriggerPx).coerceIn(0f, 1f)
    // Label passed to chatMeasure. Image, video and voice keep their own names, other resolved
    // kinds become "file", and an unresolved kind becomes "file" or "text" depending on hasMedia.
    val itemKind = mediaKind?.let {
        when (it) {
            ChatMediaKind.Image -> "image"
            ChatMediaKind.Video -> "video"
            ChatMediaKind.Voice -> "voice"
            else -> "file"
        }
    } ?: if (hasMedia) "file" else "text"
    val row3Modifier = Modifier.fillMaxWidth().chatMeasure("bubble", message.id, itemKind, true)
    // Keyed on id and selectionMode, so toggling selection restarts this block. In selection mode
    // it returns without a detector, which disables swiping.
    Box(row3Modifier.pointerInput(message.id, selectionMode) {
        if (selectionMode) return@pointerInput
        detectHorizontalDragGestures(
            onDragEnd = {
                scope.launch {
                    // The reply is decided by the final offset, not by the latch. Dragging past
                    // 56dp and back under it therefore triggers no reply.
                    if (-offsetX.value >= replyTriggerPx) {
                        onSwipeReply()
                    }
                    firedThreshold = false
                    // Each finished gesture springs the row back to rest.
                    offsetX.animateTo(0f)
                }
            },
            onDragCancel = {
                scope.launch {
                    firedThreshold = false
                    offsetX.animateTo(0f)
                }
            },
            onHorizontalDrag = { _, dragAmount: Float ->
                scope.launch {
                    // Only leftward travel is allowed. At density 1 the range is -96px to 0, so a
                    // drag of -20px from -90px lands on -96px, and rightward drags from rest stay
                    // at 0.
                    val next = (offsetX.value + dragAmount).coerceIn(-maxSwipePx, 0f)
                    offsetX.snapTo(next)
                    // The haptic fires on the first crossing of the trigger distance during this
                    // drag.
                    if (!firedThreshold && -next >= replyTriggerPx) {
                        firedThreshold = true
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                }
            }
        )
    }) {
        // The reply icon behind the row appears only while the row is displaced. Its background
        // alpha grows from 0.1 to 0.28 and its tint alpha from 0.5 to 1.0 with progress.
        if (revealProgress > 0f) {
            Box(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).size(36.dp).background(colors.primary.copy(alpha = 0.18f * revealProgress + 0.1f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Reply, null, Modifier.size(20.dp), tint = colors.primary.copy(alpha = 0.5f * revealProgress + 0.5f))
            }
        }

        // The row is shifted horizontally by the offset rounded to whole pixels.
        Row(Modifier.fillMaxWidth().offset { IntOffset(offsetX.value.roundToInt(), 0) }.combinedClickable(
            onLongClick = onBubbleLongClick,
            onClick = if (isVideo && !selectionMode) ({}) else onBubbleClick
        ), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            if (selectionMode) {
                Spacer(Modifier.width(12.dp))
                // The checkbox is filled with the primary color when selected and shows an
                // outlined hint ring otherwise.
                Box(Modifier.size(22.dp).clip(CircleShape).then(if (isSelected) Modifier.background(colors.primary) else Modifier.border(1.5.dp, colors.textHint, CircleShape)), contentAlignment = Alignment.Center) {
                    if (isSelected) Icon(Icons.Filled.Check, stringResource(R.string.chat_bubble_selected), Modifier.size(14.dp), Color.White)
                }
            }
            // A 48dp gutter sits on the side away from the sender. In selection mode, other
            // people's messages get 8dp of space after the checkbox.
            val startPadding = if (isOwn) 48.dp else if (selectionMode) 8.dp else 0.dp
            val endPadding = if (isOwn) 0.dp else 48.dp
            // For round videos both paddings shrink to 0 and the bias moves toward center as
            // expandFraction reaches 1. Other messages simply align to their sender's side.
            Column(modifier = Modifier.weight(1f).padding(start = if (isRoundVideo) lerp(startPadding, 0.dp, expandFraction) else startPadding, end = if (isRoundVideo) lerp(endPadding, 0.dp, expandFraction) else endPadding), horizontalAlignment = if (isRoundVideo) BiasAlignment.Horizontal(align) else if (isOwn) Alignment.End else Alignment.Start) {
                // The bottom corner on the sender's side is cut to 4dp, which forms the tail.
                val bubbleShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = if (isOwn) 16.dp else 4.dp, bottomEnd = if (isOwn) 4.dp else 16.dp)
                // Precedence runs as follows. A plain round video is transparent, selection beats
                // highlight, and a highlight or search match is tinted more strongly on own
                // messages (0.22 alpha versus 0.16). Otherwise the color depends on ownership.
                val pinColor = when {
                    isRoundVideo && !isSelected && !isHighlighted && !isSearchMatch -> Color.Transparent
                    isSelected -> colors.gradientStart.copy(alpha = 0.18f)
                    isHighlighted || isSearchMatch -> if (isOwn) colors.gradientStart.copy(alpha = 0.22f) else colors.gradientStart.copy(alpha = 0.16f)
                    isOwn -> colors.bubbleMine
                    else -> colors.bubbleOther
                }
                // The bubble is capped at 280dp; a round video grows its cap toward 400dp. Only
                // highlighted or search-matching bubbles get a border.
                Surface(modifier = Modifier.widthIn(max = if (isRoundVideo) lerp(280.dp, 400.dp, expandFraction) else 280.dp).let { if (isHighlighted || isSearchMatch) it.border(1.5.dp, colors.gradientStart.copy(alpha = 0.6f), bubbleShape) else it }, shape = bubbleShape, color = pinColor) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Text(message.content, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium, color = colors.textPrimary)
                        Text(text = formatTime(message.createdAt), color = colors.textHint, style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
                    }
                }
                // Inline keyboard rows appear below the bubble only when replyMarkup is present.
                message.replyMarkup?.let { markup ->
                    Spacer(Modifier.height(4.dp))
                    Column(Modifier.widthIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                        markup.inlineKeyboard.forEach { row ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                                // Buttons share each row equally through weight(1f), clip their
                                // labels to one line, and report both the button and its message.
                                row.forEach { button ->
                                    OutlinedButton(onClick = { onButtonClick(button, message) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.gradientStart), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Text(button.text, fontSize = 13.sp, maxLines = 1) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
