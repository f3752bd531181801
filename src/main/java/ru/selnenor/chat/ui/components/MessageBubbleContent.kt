/*
 * Renders the inner content of one chat message bubble as a single Compose column whose sections
 * appear in a fixed order: sender label, current-media chip, forwarded header, reply quote, voice
 * player, a media block, a body block, reaction chips and a reply-count badge. Every input arrives
 * through the constructor, and Content reads it directly. User actions go back out through the
 * callback parameters. Across the tap handlers, taps call the bubble's own onClick while
 * selectionMode is on and call the specific action otherwise.
 */
package ru.selnenor.chat.ui.components

import android.view.LayoutInflater
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.LocalChatTextScale
import ru.selnenor.chat.ui.util.buildMentionAnnotatedString

/**
 * Holds the message plus all the playback, download, translation and selection state needed to
 * draw it. It keeps no state of its own, so every value shown comes from these parameters on each
 * composition. Voice and round-video playback are shared across messages: voicePlayerActiveId and
 * roundVideoActiveId name the message that owns the player, and this bubble shows live progress
 * only when that id equals message.id.
 */
internal class MessageBubbleContent(
    private val isRoundNote: Boolean,
    private val isGroupChat: Boolean,
    private val isMine: Boolean,
    private val message: ru.selnenor.chat.core.model.Message,
    private val colors: ChatUiColors,
    private val allowSenderClick: Boolean,
    private val selectionMode: Boolean,
    private val onSenderClick: (ru.selnenor.chat.core.model.Message) -> Unit,
    private val isMediaAnchorHighlighted: Boolean,
    private val onLongClick: () -> Unit,
    private val onClick: () -> Unit,
    private val onReplyQuoteClick: (ru.selnenor.chat.core.model.Message) -> Unit,
    private val mediaKind: ru.selnenor.chat.ui.util.ChatMediaKind?,
    private val voicePlayerActiveId: String?,
    private val voicePlayerIsPlaying: Boolean,
    private val voicePlayerPositionMs: () -> Long,
    private val voicePlayerDurationMs: Long,
    private val onTranscribeClick: ((ru.selnenor.chat.core.model.Message) -> Unit)?,
    private val voicePlayerSpeed: Float,
    private val onVoicePlayPause: (ru.selnenor.chat.core.model.Message) -> Unit,
    private val onVoiceCycleSpeed: (ru.selnenor.chat.core.model.Message) -> Unit,
    private val isVoiceTranscribing: Boolean,
    private val imagePreviewPath: String?,
    private val roundVideoActiveId: String?,
    private val roundVideoPlayer: Player?,
    private val roundNoteBias: Float,
    private val roundNoteDiameter: Dp,
    private val onRoundVideoTap: (ru.selnenor.chat.core.model.Message) -> Unit,
    private val onAttachmentClick: (ru.selnenor.chat.core.model.Message) -> Unit,
    private val hasAttachment: Boolean,
    private val currentUserId: String?,
    private val onCallBack: (ru.selnenor.chat.core.model.Message) -> Unit,
    private val onPollVote: (messageId: String, pollId: String, optionIds: List<String>) -> Unit,
    private val onChecklistToggle: (messageId: String, checklistId: String, itemId: String, done: Boolean) -> Unit,
    private val translatedText: String?,
    private val onAddReaction: (messageId: String, emoji: String) -> Unit,
    private val roundVideoDurationMs: Long,
    private val roundVideoPositionMs: () -> Long,
    private val roundVideoIsPlaying: Boolean,
    private val downloadFailed: Boolean,
    private val downloadProgress: Int?,
    private val mediaUnavailable: Boolean,
    private val hasLocalMediaCopy: Boolean,
    private val onStartMediaDownload: (ru.selnenor.chat.core.model.Message) -> Unit,
    private val onCancelMediaDownload: (String) -> Unit,
) {
    // Call this from a composable scope to draw the bubble; it reads only constructor values and
    // LocalChatTextScale.
    @Composable
    fun Content() {
        // Round notes get 2.dp padding so the circle nearly fills the bubble. Every other message
        // gets the 14.dp by 8.dp text padding.
        val contentPadding = if (isRoundNote) {
            Modifier.padding(horizontal = 2.dp, vertical = 2.dp)
        } else {
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        }

        // Sections are emitted top to bottom in source order, and each one adds its own trailing
        // Spacer only when it is drawn.
        Column(modifier = contentPadding, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val senderName = message.senderName
            // The sender line appears only in group chats, only for other people's messages, and
            // only when senderName is neither null nor empty.
            if (isGroupChat && !isMine && !senderName.isNullOrEmpty()) {
                // Bot senders get a robot emoji prefix, so "Helper" from a bot is shown as "🤖
                // Helper".
                val botPrefix = if (message.isBot) "🤖 " else ""
                val label = botPrefix + message.senderName
                // Bot names use a fixed light-blue color instead of the theme accent. The name is
                // tappable only when allowSenderClick is true, selection mode is off and the
                // sender is not a bot; otherwise a plain Modifier is used and taps do nothing.
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (message.isBot) androidx.compose.ui.graphics.Color(0xFF64B5F6) else colors.gradientStart,
                    fontWeight = FontWeight.Bold,
                    modifier = if (allowSenderClick && !selectionMode && !message.isBot) Modifier.combinedClickable(onClick = { onSenderClick(message) }) else Modifier,
                )
                Spacer(Modifier.height(2.dp))
            }
            // When this message is the highlighted media anchor, a pill with alpha 0.14 of the
            // accent wraps CurrentMediaLabel above the rest of the content.
            if (isMediaAnchorHighlighted) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = colors.gradientStart.copy(alpha = 0.14f),
                ) {
                    CurrentMediaLabel(colors = colors)
                }
                Spacer(Modifier.height(6.dp))
            }
            // The forwarded header is skipped when forwardFromUserName is null, empty or
            // whitespace only. The blank check runs before the name is formatted into the
            // chat_forwarded_from string.
            message.forwardFromUserName?.takeIf { it.isNotBlank() }?.let { forwardedFrom ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(text = "↪", color = colors.gradientStart, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(
                        text = stringResource(R.string.chat_forwarded_from, forwardedFrom),
                        color = colors.gradientStart,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
            // The reply quote is drawn only when replyTo is set. A long press always goes to
            // onLongClick, so the quote supports the same long-press gesture as the rest of the
            // bubble.
            if (message.replyTo != null) {
                // In selection mode a tap on the quote goes to the bubble's onClick instead of
                // onReplyQuoteClick, so the tap is not used to open the quoted message.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = colors.surfaceVariant.copy(alpha = 0.5f),
                    modifier = Modifier.combinedClickable(
                        onLongClick = onLongClick,
                        onClick = {
                            if (selectionMode) {
                                onClick()
                            } else {
                                onReplyQuoteClick(message)
                            }
                        },
                    ),
                ) {
                    ReplyPreview(message = message, colors = colors)
                }
                Spacer(Modifier.height(6.dp))
            }
            // The voice player is a separate if, not part of the media when below. The
            // hasAttachment branch there excludes Voice, which keeps a voice attachment from also
            // getting a file row.
            if (mediaKind == ru.selnenor.chat.ui.util.ChatMediaKind.Voice) {
                // Playback state is shared, so this bubble counts as playing only when it owns the
                // player and the player is playing. If the active id is "m1" and this message is
                // "m2", isPlayingHere is false even while m1 plays.
                val isPlayingHere = voicePlayerActiveId == message.id && voicePlayerIsPlaying
                // Only the owning message gets the live position provider; any other bubble gets
                // ZeroPositionMs instead. Passing a function rather than a Long lets
                // VoiceMessageBubble read the current position when it needs it.
                val positionMs = if (voicePlayerActiveId == message.id) voicePlayerPositionMs else ZeroPositionMs
                // A non-owning bubble passes 0 as durationMs. It still hands
                // message.voiceDurationMs to VoiceMessageBubble as fallbackDurationMs below.
                val durationMs = if (voicePlayerActiveId == message.id) voicePlayerDurationMs else 0L
                // The transcript is shown only when voiceTranscript is non-blank.
                VoiceMessageBubble(
                    isPlaying = isPlayingHere,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    waveform = message.voiceWaveform,
                    fallbackDurationMs = message.voiceDurationMs,
                    speed = voicePlayerSpeed,
                    colors = colors,
                    outgoing = isMine,
                    onPlayPause = { onVoicePlayPause(message) },
                    onCycleSpeed = { onVoiceCycleSpeed(message) },
                    showTranscription = !message.voiceTranscript.isNullOrBlank(),
                    transcriptionText = message.voiceTranscript,
                    onTranscribe = onTranscribeClick?.let { { it(message) } },
                    isTranscribing = isVoiceTranscribing,
                )
                Spacer(Modifier.height(4.dp))
            }
            when {
                // Geo messages skip this media block. The later when passes message.mediaUrl to
                // ChatGeoContent as the map preview, so that media is handled there and not here.
                // Because this branch comes first, geo also wins over isRoundNote.
                message.geo != null -> Unit
                // This round video note branch is checked before the image/video branch, so a
                // round note never reaches MessageBubbleMediaContent.
                isRoundNote -> {
                    // A preview exists if a local image path is known or the thumbnail URL is
                    // non-blank. The local path is passed to ChatImagePreview together with the
                    // URL.
                    val hasPreview = imagePreviewPath != null || !message.mediaThumbUrl.isNullOrBlank()
                    val isActiveRoundVideo = roundVideoActiveId == message.id
                    // The inline player is hosted only when this message owns the round-video
                    // session and a Player instance was supplied. An active id with a null player
                    // still shows the static preview.
                    val showRoundVideo = isActiveRoundVideo && roundVideoPlayer != null
                    // roundNoteBias places the circle horizontally: -1 is the start edge, 0 the
                    // centre and 1 the end edge. The clip to CircleShape applies to the preview,
                    // player view, progress arc and overlays inside. Because the click modifier
                    // comes after the clip, only the circle reacts to taps.
                    Box(
                        modifier = Modifier
                            .align(BiasAlignment.Horizontal(roundNoteBias))
                            .size(roundNoteDiameter)
                            .clip(CircleShape)
                            .combinedClickable(
                                onLongClick = onLongClick,
                                onClick = {
                                    if (selectionMode) {
                                        onClick()
                                    } else {
                                        onRoundVideoTap(message)
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Without a thumbnail, a surface-colored fill with a 40.dp camera icon
                        // stands in for the preview.
                        if (hasPreview) {
                            ru.selnenor.chat.ui.util.ChatImagePreview(
                                path = imagePreviewPath,
                                url = message.mediaThumbUrl,
                                contentDescription = stringResource(R.string.chat_video_message),
                                modifier = Modifier.fillMaxSize(),
                                blurHash = message.mediaBlurHash,
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(colors.surfaceVariant),
                            )
                            Icon(
                                imageVector = Icons.Default.Videocam,
                                contentDescription = null,
                                modifier = Modifier.size(40.dp),
                                tint = colors.gradientStart,
                            )
                        }
                        // The player view is stacked over the preview drawn above, so the preview
                        // stays underneath.
                        if (showRoundVideo) {
                            // The factory inflates chat_round_note_player as a PlayerView.
                            // RESIZE_MODE_ZOOM crops the video to fill the square, which the
                            // circle clip then rounds. The transparent shutter lets the preview
                            // show through until frames arrive. setKeepContentOnPlayerReset keeps
                            // the last frame on screen when the player is reset.
                            AndroidView(
                                modifier = Modifier.fillMaxSize(),
                                factory = { context ->
                                    val view = LayoutInflater.from(context)
                                        .inflate(R.layout.chat_round_note_player, null) as PlayerView
                                    view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                    view.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                                    view.setKeepContentOnPlayerReset(true)
                                    view.player = roundVideoPlayer
                                    view
                                },
                                onRelease = { view ->
                                    view.player = null
                                },
                                update = { view ->
                                    if (view.player !== roundVideoPlayer) {
                                        // When a different Player instance arrives, update rebinds
                                        // the existing view by reference comparison instead of
                                        // recreating it. onRelease sets the player to null so a
                                        // disposed view no longer holds the shared player.
                                        view.player = roundVideoPlayer
                                    }
                                },
                            )
                            // A white progress ring starts at 12 o'clock (-90°) and sweeps
                            // clockwise. With position 4500 ms of a 9000 ms duration, progress is
                            // 0.5 and the sweep is 180°, ending at 6 o'clock.
                            Canvas(modifier = Modifier.fillMaxSize()) {
                                // A zero or negative duration gives progress 0 instead of dividing
                                // by it. coerceIn clamps the value if the position briefly runs
                                // past the duration.
                                val progress = if (roundVideoDurationMs > 0L) {
                                    (roundVideoPositionMs().toFloat() / roundVideoDurationMs.toFloat()).coerceIn(0f, 1f)
                                } else {
                                    0f
                                }
                                // The arc box is inset by half the stroke so the whole stroke
                                // stays inside the canvas and the circle clip does not cut it. At
                                // density 2, a 3.dp stroke is 6 px wide, the inset is 3 px and the
                                // arc box is 6 px smaller than the canvas on each axis.
                                val strokeWidth = 3.dp.toPx()
                                val inset = strokeWidth / 2f
                                drawArc(
                                    color = Color.White,
                                    startAngle = -90f,
                                    sweepAngle = 360f * progress,
                                    useCenter = false,
                                    topLeft = Offset(inset, inset),
                                    size = Size(size.width - strokeWidth, size.height - strokeWidth),
                                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                                )
                            }
                            // While the player is hosted but paused, a dark pill with a play icon
                            // is centered over the video.
                            if (!roundVideoIsPlaying) {
                                Surface(
                                    modifier = Modifier.align(Alignment.Center),
                                    shape = RoundedCornerShape(999.dp),
                                    color = Color.Black.copy(alpha = 0.45f),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.PlayArrow,
                                        contentDescription = stringResource(R.string.chat_video_message),
                                        modifier = Modifier.padding(10.dp).size(20.dp),
                                        tint = Color.White,
                                    )
                                }
                            }
                        }
                        // The failure overlay is drawn only when the download failed and there is
                        // no local preview path. A failed download whose preview image is already
                        // local keeps the normal look.
                        if (downloadFailed && imagePreviewPath == null) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.Black.copy(alpha = 0.45f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text("⚠", color = Color.White, style = MaterialTheme.typography.titleLarge)
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = stringResource(R.string.chat_file_unavailable),
                                        color = Color.White,
                                        fontWeight = FontWeight.SemiBold,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        } else if (!showRoundVideo) {
                            Surface(
                                shape = RoundedCornerShape(999.dp),
                                color = Color.Black.copy(alpha = 0.45f),
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = stringResource(R.string.chat_video_message),
                                    modifier = Modifier.padding(10.dp).size(20.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                    // Transcribe action and transcript below the round video note
                    val onTranscribe = onTranscribeClick
                    // The section below the circle appears if a transcribe action was supplied, a
                    // transcript already exists, or both.
                    if (onTranscribe != null || !message.voiceTranscript.isNullOrBlank()) {
                        Spacer(Modifier.height(6.dp))
                        if (onTranscribe != null) {
                            // While isVoiceTranscribing is true the click modifier is dropped, so
                            // taps on the indicator do nothing until transcription ends.
                            Surface(
                                modifier = if (isVoiceTranscribing) Modifier else Modifier.clickable { onTranscribe(message) },
                                shape = RoundedCornerShape(10.dp),
                                color = colors.surfaceVariant.copy(alpha = 0.92f),
                            ) {
                                VoiceTranscribingIndicator(isVoiceTranscribing = isVoiceTranscribing, colors = colors)
                            }
                        }
                        if (!message.voiceTranscript.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            // The transcript box is capped at 220.dp wide so long text wraps under
                            // the circle.
                            Surface(
                                modifier = Modifier.widthIn(max = 220.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = colors.surfaceVariant.copy(alpha = 0.85f),
                            ) {
                                VoiceTranscriptText(msg = message, colors = colors)
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                // Images and videos use the shared media surface. Long press always reaches
                // onLongClick, and a tap opens the attachment unless selection mode is on.
                mediaKind == ChatMediaKind.Image || mediaKind == ChatMediaKind.Video -> {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = colors.surfaceVariant.copy(alpha = 0.45f),
                        modifier = Modifier.combinedClickable(
                            onLongClick = onLongClick,
                            onClick = {
                                if (selectionMode) {
                                    onClick()
                                } else {
                                    onAttachmentClick(message)
                                }
                            },
                        ),
                    ) {
                        // MessageBubbleMediaContent is built with the download and availability
                        // state plus the download and cancel callbacks, and the trailing ()
                        // invokes the built value immediately inside the Surface.
                        MessageBubbleMediaContent(
                            message = message,
                            mediaKind = mediaKind,
                            imagePreviewPath = imagePreviewPath,
                            downloadProgress = downloadProgress,
                            downloadFailed = downloadFailed,
                            mediaUnavailable = mediaUnavailable,
                            isMine = isMine,
                            hasLocalMediaCopy = hasLocalMediaCopy,
                            onLongClick = onLongClick,
                            onStartMediaDownload = onStartMediaDownload,
                            colors = colors,
                            onCancelMediaDownload = onCancelMediaDownload,
                        )()
                    }
                    Spacer(Modifier.height(6.dp))
                }
                // Any other attachment gets a generic file row. Voice is excluded here because the
                // voice player above already covers it, and images and videos were claimed by the
                // earlier branch.
                hasAttachment && mediaKind != ChatMediaKind.Voice -> {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = colors.surfaceVariant.copy(alpha = 0.55f),
                        modifier = Modifier.combinedClickable(
                            onLongClick = onLongClick,
                            onClick = {
                                if (selectionMode) {
                                    onClick()
                                } else {
                                    onAttachmentClick(message)
                                }
                            },
                        ),
                    ) {
                        MediaFileRow(mediaKind = mediaKind, colors = colors, message = message)
                    }
                    Spacer(Modifier.height(2.dp))
                }
            }
            // These are copied into locals so the null checks in the when smart-cast them to
            // non-null for the calls in each branch.
            val poll = message.poll
            val checklist = message.checklist
            val geo = message.geo
            val call = message.call
            // Only the first matching branch draws, in this order: call, then geo, then poll, then
            // checklist, then text, then attachment-only timestamp. A poll message with non-blank
            // content therefore shows the poll and not the text. Each of the first four branches
            // receives createdAt and status directly.
            when {
                // In selection mode a tap on a call entry goes to onClick; otherwise it goes to
                // onCallBack with this message.
                call != null -> ChatCallContent(
                    call = call,
                    outgoing = isMine,
                    currentUserId = currentUserId,
                    colors = colors,
                    createdAt = message.createdAt,
                    status = message.status,
                    onClick = {
                        if (selectionMode) onClick() else onCallBack(message)
                    },
                    onLongClick = onLongClick,
                )
                // Taps on the location card reuse onAttachmentClick outside selection mode, the
                // same path used for media attachments.
                geo != null -> ChatGeoContent(
                    geo = geo,
                    mapPreviewUrl = message.mediaUrl,
                    mapBlurHash = message.mediaBlurHash,
                    isMine = isMine,
                    colors = colors,
                    createdAt = message.createdAt,
                    status = message.status,
                    onClick = {
                        if (selectionMode) onClick() else onAttachmentClick(message)
                    },
                    onLongClick = onLongClick,
                )
                // The vote callback adds this message's id and the poll's id to the chosen option
                // ids, so ChatPollContent reports only the option ids.
                poll != null -> ChatPollContent(
                    poll = poll,
                    isOutgoing = isMine,
                    colors = colors,
                    createdAt = message.createdAt,
                    status = message.status,
                    onVote = { optionIds -> onPollVote(message.id, poll.id, optionIds) },
                )
                // A null currentUserId is passed as an empty string, since ChatChecklistContent
                // takes a non-null id. Toggles are reported with both the message id and the
                // checklist id.
                checklist != null -> ChatChecklistContent(
                    checklist = checklist,
                    isOwn = isMine,
                    currentUserId = currentUserId.orEmpty(),
                    colors = colors,
                    createdAt = message.createdAt,
                    status = message.status,
                    onToggle = { itemId, done ->
                        onChecklistToggle(message.id, checklist.id, itemId, done)
                    },
                )
                // This plain text branch is reached only when no call, geo, poll or checklist is
                // present and content has non-whitespace characters.
                message.content.isNotBlank() -> {
                    val linkColor = colors.gradientStart
                    val plainColor = colors.textPrimary
                    // The annotated string is rebuilt only when the content or either color
                    // changes, so recompositions for playback or download progress reuse the
                    // cached value.
                    val annotated = remember(message.content, linkColor, plainColor) {
                        buildMentionAnnotatedString(message.content, mentionColor = linkColor, defaultColor = plainColor)
                    }
                    val hasTranslation = !translatedText.isNullOrBlank()
                    val textScale = LocalChatTextScale.current
                    // With the default scale of 1 the theme style is reused as is. Otherwise font
                    // size and line height are multiplied, so a 14.sp size at scale 1.2 becomes
                    // 16.8.sp.
                    val scaledBodyMedium = MaterialTheme.typography.bodyMedium.let { s ->
                        if (textScale == 1f) s else s.copy(fontSize = s.fontSize * textScale, lineHeight = s.lineHeight * textScale)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // weight(1f) gives the text all the width the timestamp leaves, which
                        // keeps the timestamp at the end of the row. Link handling is turned off
                        // in selection mode so taps reach onClick.
                        MessageTextWithLinks(
                            text = annotated,
                            style = scaledBodyMedium,
                            modifier = Modifier.weight(1f),
                            linksEnabled = !selectionMode,
                            onClick = onClick,
                            onLongClick = onLongClick,
                        )
                        // With a translation, the timestamp moves to the translation row, so it
                        // appears once, after the last block of text.
                        if (!hasTranslation) {
                            ChatMessageTimestamp(message.createdAt, isMine, message.status, colors)
                        }
                    }
                    if (hasTranslation) {
                        Spacer(Modifier.height(4.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = stringResource(R.string.chat_translation_label),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = colors.textHint,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // translatedText is non-blank here because hasTranslation required
                                // it.
                                Text(text = translatedText!!, style = scaledBodyMedium, color = colors.textPrimary)
                            }
                            ChatMessageTimestamp(message.createdAt, isMine, message.status, colors)
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                }
                // This branch is reached for attachments with blank content, including images and
                // videos with no caption, and draws only a right-aligned timestamp.
                hasAttachment -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        ChatMessageTimestamp(message.createdAt, isMine, message.status, colors)
                    }
                    Spacer(Modifier.height(2.dp))
                }
            }
            val reactions = message.reactions
            // The reaction row is skipped when reactions is null or empty.
            if (!reactions.isNullOrEmpty()) {
                Spacer(Modifier.height(6.dp))
                // groupBy keeps the order in which each emoji first appears, so chips follow the
                // order of the first reaction with that emoji.
                val grouped = reactions.groupBy { reaction -> reaction.emoji }
                // Only the first reaction by the current user marks a chip as mine. With reactions
                // [👍 by u1, ❤ by me, 👍 by me], the chips are "👍 2" and "❤ 1", and only ❤ is
                // highlighted even though the user also gave 👍.
                val myReaction = reactions.firstOrNull { reaction -> reaction.userId == currentUserId }?.emoji
                LazyRow(
                    modifier = Modifier.widthIn(max = 240.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val list = grouped.toList()
                    // Items are addressed by index into the grouped list, and each index is
                    // destructured into its emoji and the reactions for it.
                    items(list.size) { index ->
                        val (emoji, rs) = list[index]
                        val mine = myReaction == emoji
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = if (mine) colors.gradientStart.copy(alpha = 0.22f) else colors.surfaceVariant.copy(alpha = 0.6f),
                            modifier = Modifier.combinedClickable(
                                onLongClick = {},
                                onClick = {
                                    onAddReaction(message.id, emoji)
                                },
                            ),
                        ) {
                            // The label is the emoji and its count, such as "👍 2". The chip that
                            // holds the user's reaction is drawn bold in the accent color.
                            Text(
                                text = "$emoji ${rs.size}",
                                style = MaterialTheme.typography.labelSmall,
                                color = if (mine) colors.gradientStart else colors.textPrimary,
                                fontWeight = if (mine) FontWeight.Bold else FontWeight.SemiBold,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
            }
            // The reply-count badge shows only for a positive replyCount. The count is formatted
            // into chat_reply_count_badge.
            if (message.replyCount > 0) {
                Spacer(Modifier.height(6.dp))
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = colors.primary.copy(alpha = 0.15f),
                    modifier = Modifier.padding(4.dp),
                ) {
                    Text(
                        text = stringResource(R.string.chat_reply_count_badge, message.replyCount),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.primary,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        }
    }
}
