/*
 * Turns one render entry of the chat list into its composable row. A single message resolves its
 * media kind, asks for a missing image preview, and reads its per-id flags from ChatBodyState. It
 * then builds a MessageBubbleContent and draws it inside ChatSwipeRow, with any inline keyboard
 * below. An album splits its messages into image or video tiles and other items, and uses its last
 * message as the target for reply and the context menu. ChatSwipeRow keeps a swipe offset for each
 * row id and turns a finished leftward drag into a reply. Day headers, the unread divider and
 * system messages are plain centred rows with no gestures.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.animation.core.Animatable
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.model.ChatBodyState
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.chatMeasure
import ru.selnenor.chat.ui.util.resolveChatMediaKind
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * One row of the chat list: a day header, the unread divider, a message bubble or an album
 * bubble. Per-message state (previews, downloads, translations, selection) is looked up in
 * [state] by message id; the voice and round-video players are shared, so only the message whose
 * id is active gets their live state. Outside selection a long press opens the message menu and
 * a swipe to the left replies; in selection mode a tap toggles the message.
 */
@Composable
internal fun ChatRenderEntryItem(
    entry: ChatRenderEntry,
    state: ChatBodyState,
    colors: ChatUiColors,
    allowSenderClick: Boolean,
    isMediaAnchorHighlighted: (String) -> Boolean,
    isSearchHighlighted: (String) -> Boolean,
    voicePlayerActiveId: String?,
    voicePlayerIsPlaying: Boolean,
    voicePlayerPositionMs: () -> Long,
    voicePlayerDurationMs: Long,
    voicePlayerSpeed: Float,
    roundVideoPlayer: Player?,
    roundVideoActiveId: String?,
    roundVideoIsPlaying: Boolean,
    roundVideoExpanded: Boolean,
    roundVideoPositionMs: () -> Long,
    roundVideoDurationMs: Long,
    onMessageContextMenu: (Message) -> Unit,
    onToggleSelection: (String) -> Unit,
    onSwipeReply: (Message) -> Unit,
    onReplyQuoteClick: (Message) -> Unit,
    onAddReaction: (String, String) -> Unit,
    onRemoveReaction: (String, String) -> Unit,
    onPollVote: (String, String, List<String>) -> Unit,
    onChecklistToggle: (String, String, String, Boolean) -> Unit,
    onCallMessageClick: (Message) -> Unit,
    onAttachmentClick: (Message) -> Unit,
    onEnsureImagePreview: (Message) -> Unit,
    onStartMediaDownload: (Message) -> Unit,
    onCancelMediaDownload: (String) -> Unit,
    onSenderClick: (String) -> Unit,
    onInlineButtonClick: (Message, Int, Int) -> Unit,
    onVoicePlayPause: (Message) -> Unit,
    onCycleVoiceSpeed: (Message) -> Unit,
    onTranscribeVoice: (Message) -> Unit,
    onRoundVideoTap: (Message) -> Unit,
) {
    // There is no separate flag for selection mode: it is on while at least one id is selected,
    // and it ends when the set becomes empty.
    val selectionMode = state.selectedMessageIds.isNotEmpty()
    when (entry) {
        is ChatRenderEntry.DateHeader -> ChatDateHeader(entry.epochDay, colors)
        ChatRenderEntry.UnreadDivider -> ChatUnreadDivider(colors)
        is ChatRenderEntry.Single -> {
            val message = entry.message
            // Ownership is decided by the sender id alone. It picks the bubble's side, its tail
            // corner and its colour.
            val isMine = message.senderId == state.currentUserId
            // Remembering on the three media fields means the kind is worked out again only when
            // one of them changes.
            val mediaKind = remember(message.mediaType, message.mediaMimeType, message.mediaFileName) {
                resolveChatMediaKind(message.mediaType, message.mediaMimeType, message.mediaFileName)
            }
            val previewPath = state.inlineImagePreviewPaths[message.id]
            // Keyed on the preview path, so the request stops once a preview exists. Location
            // snapshots are images too but come with their own map picture.
            LaunchedEffect(message.id, mediaKind, previewPath) {
                // The effect restarts when the preview path arrives. By then the path is non-null,
                // so the request is not repeated.
                if (mediaKind == ChatMediaKind.Image && message.geo == null && previewPath == null) {
                    onEnsureImagePreview(message)
                }
            }
            // The early return happens after the preview effect has been registered. System
            // messages therefore get no swipe row, no selection and no context menu.
            if (message.mediaType == "system") {
                ChatSystemMessage(message, colors)
                return
            }
            // Both conditions must hold. A message flagged round whose media is not video is drawn
            // as an ordinary bubble.
            val isRoundNote = message.isRound && mediaKind == ChatMediaKind.Video
            val isActiveRound = roundVideoActiveId == message.id
            // A translation marked hidden stays in the map but is not shown, so the bubble gets
            // null.
            val translation = state.translationsByMessageId[message.id]
                ?.takeUnless { state.hiddenTranslationIds.contains(message.id) }
            // Outside selection mode a tap on the row does nothing.
            val onClick: () -> Unit = { if (selectionMode) onToggleSelection(message.id) }
            // In selection mode a long press toggles the message just as a tap does.
            val onLongClick: () -> Unit = {
                if (selectionMode) onToggleSelection(message.id) else onMessageContextMenu(message)
            }
            // Worked cases for the round note: a message of mine that is not playing expanded gets
            // bias 1f and a 200 dp circle; another user's gets -1f; the active expanded note gets
            // 0f and 260 dp. The sender tap is checked against allowSenderClick a second time
            // here. A failed download with a blank mediaUrl is reported as unavailable, while a
            // failed download that still has a URL is only reported as failed.
            val content = MessageBubbleContent(
                isRoundNote = isRoundNote,
                isGroupChat = state.roomType == "group",
                isMine = isMine,
                message = message,
                colors = colors,
                allowSenderClick = allowSenderClick,
                selectionMode = selectionMode,
                onSenderClick = { sender -> if (allowSenderClick) onSenderClick(sender.senderId) },
                isMediaAnchorHighlighted = isMediaAnchorHighlighted(message.id),
                onLongClick = onLongClick,
                onClick = onClick,
                onReplyQuoteClick = onReplyQuoteClick,
                mediaKind = mediaKind,
                voicePlayerActiveId = voicePlayerActiveId,
                voicePlayerIsPlaying = voicePlayerIsPlaying,
                voicePlayerPositionMs = voicePlayerPositionMs,
                voicePlayerDurationMs = voicePlayerDurationMs,
                onTranscribeClick = onTranscribeVoice,
                voicePlayerSpeed = voicePlayerSpeed,
                onVoicePlayPause = onVoicePlayPause,
                onVoiceCycleSpeed = onCycleVoiceSpeed,
                isVoiceTranscribing = state.voiceTranscribingIds.contains(message.id),
                imagePreviewPath = previewPath,
                roundVideoActiveId = roundVideoActiveId,
                roundVideoPlayer = roundVideoPlayer,
                // The circle sits on the sender's side and moves to the middle while it plays
                // expanded.
                roundNoteBias = if (isActiveRound && roundVideoExpanded) 0f else if (isMine) 1f else -1f,
                roundNoteDiameter = if (isActiveRound && roundVideoExpanded) 260.dp else 200.dp,
                onRoundVideoTap = onRoundVideoTap,
                onAttachmentClick = onAttachmentClick,
                hasAttachment = mediaKind != null || !message.mediaUrl.isNullOrBlank() ||
                    !message.mediaFileName.isNullOrBlank(),
                currentUserId = state.currentUserId,
                onCallBack = onCallMessageClick,
                onPollVote = onPollVote,
                onChecklistToggle = onChecklistToggle,
                translatedText = translation,
                // A chip the user already reacted with takes the reaction back; any other adds it.
                onAddReaction = { messageId, emoji ->
                    val mine = message.reactions.orEmpty().any { it.userId == state.currentUserId && it.emoji == emoji }
                    if (mine) onRemoveReaction(messageId, emoji) else onAddReaction(messageId, emoji)
                },
                roundVideoDurationMs = roundVideoDurationMs,
                roundVideoPositionMs = roundVideoPositionMs,
                roundVideoIsPlaying = roundVideoIsPlaying,
                downloadFailed = state.mediaDownloadFailed.contains(message.id),
                downloadProgress = state.mediaDownloadProgress[message.id],
                // A failed download of media the server no longer has counts as gone for good.
                mediaUnavailable = state.mediaDownloadFailed.contains(message.id) && message.mediaUrl.isNullOrBlank(),
                hasLocalMediaCopy = previewPath != null || state.locallyArchivedMediaIds.contains(message.id),
                onStartMediaDownload = onStartMediaDownload,
                onCancelMediaDownload = onCancelMediaDownload,
            )
            // The measure kind is the lower-cased enum name, for example "image" for
            // ChatMediaKind.Image. It is "text" when no media kind resolves.
            ChatSwipeRow(
                messageId = message.id,
                isMine = isMine,
                isSelected = state.selectedMessageIds.contains(message.id),
                selectionMode = selectionMode,
                colors = colors,
                onSwipeReply = { onSwipeReply(message) },
                onClick = onClick,
                onLongClick = onLongClick,
                measureKind = mediaKind?.name?.lowercase() ?: "text",
            ) {
                // The 4 dp corner is the tail on the sender's side: bottom end for my messages and
                // bottom start for others.
                val shape = RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 16.dp,
                    bottomStart = if (isMine) 16.dp else 4.dp,
                    bottomEnd = if (isMine) 4.dp else 16.dp,
                )
                val highlighted = isSearchHighlighted(message.id)
                // The colour checks run in a fixed order. A highlight overrides the transparent
                // background of a round note and also overrides the mine and other colours. For
                // example, a highlighted message of mine gets the accent at 0.22 alpha.
                Surface(
                    modifier = Modifier
                        .widthIn(max = if (isRoundNote) 300.dp else 280.dp)
                        .then(
                            if (highlighted) {
                                Modifier.border(1.5.dp, colors.gradientStart.copy(alpha = 0.6f), shape)
                            } else {
                                Modifier
                            },
                        ),
                    shape = shape,
                    color = when {
                        isRoundNote && !highlighted -> Color.Transparent
                        highlighted -> colors.gradientStart.copy(alpha = if (isMine) 0.22f else 0.16f)
                        isMine -> colors.bubbleMine
                        else -> colors.bubbleOther
                    },
                ) {
                    content.Content()
                }
                // The inline keyboard is drawn outside the Surface. It therefore has no bubble
                // background and is capped at 280 dp.
                message.replyMarkup?.let { markup ->
                    Spacer(Modifier.height(4.dp))
                    Column(Modifier.widthIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        markup.inlineKeyboard.forEachIndexed { rowIndex, row ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Each button has weight 1, so all buttons in a row share its
                                // width equally. The click reports the row and column position;
                                // for example, the second button of the first row sends (0, 1).
                                row.forEachIndexed { columnIndex, button ->
                                    OutlinedButton(
                                        onClick = { onInlineButtonClick(message, rowIndex, columnIndex) },
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(8.dp),
                                        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.gradientStart),
                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                                    ) {
                                        // Button labels are cut to a single line so rows keep an
                                        // even height.
                                        Text(button.text, fontSize = 13.sp, maxLines = 1)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        is ChatRenderEntry.Group -> {
            // The album must hold at least one message, because first() and last() throw on an
            // empty list.
            val first = entry.messages.first()
            val last = entry.messages.last()
            // The side of the album is taken from the first message's sender only.
            val isMine = first.senderId == state.currentUserId
            // Only image and video kinds become tiles. Every other item, including one whose kind
            // does not resolve, goes to the non-visual list, and order is kept within each list.
            val (visual, nonVisual) = entry.messages.partition { item ->
                val kind = resolveChatMediaKind(item.mediaType, item.mediaMimeType, item.mediaFileName)
                kind == ChatMediaKind.Image || kind == ChatMediaKind.Video
            }
            // A long press on the album, or on one of its tiles, acts on the last message.
            val onLongClick: () -> Unit = {
                if (selectionMode) onToggleSelection(last.id) else onMessageContextMenu(last)
            }
            // The "album:" prefix keeps this row's swipe state separate from the state of
            // single-message rows.
            ChatSwipeRow(
                messageId = "album:" + entry.groupId,
                isMine = isMine,
                isSelected = entry.messages.all { state.selectedMessageIds.contains(it.id) },
                selectionMode = selectionMode,
                colors = colors,
                onSwipeReply = { onSwipeReply(last) },
                onClick = {
                    if (selectionMode) {
                        // The album acts as one unit. If every item is selected, a tap toggles all
                        // of them off. Otherwise it toggles only the unselected ones, so a partly
                        // selected album becomes fully selected. For example, with 1 of 3
                        // selected, the other 2 are toggled on.
                        val allSelected = entry.messages.all { state.selectedMessageIds.contains(it.id) }
                        entry.messages.filter { allSelected || !state.selectedMessageIds.contains(it.id) }.forEach { onToggleSelection(it.id) }
                    }
                },
                onLongClick = onLongClick,
                measureKind = "album",
            ) {
                // Album bubbles have uniform 16 dp corners, with no tail and no search highlight.
                Surface(
                    modifier = Modifier.widthIn(max = 280.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = if (isMine) colors.bubbleMine else colors.bubbleOther,
                ) {
                    // The caption is the first non-blank content among the album's messages. In
                    // selection mode a tap on a tile toggles only that tile, unlike a tap on the
                    // row, which toggles the whole album.
                    MessageGroupBubbleContent(
                        isGroupChat = state.roomType == "group",
                        mine = isMine,
                        first = first,
                        colors = colors,
                        visualItems = visual,
                        selectionMode = selectionMode,
                        previewPaths = state.inlineImagePreviewPaths,
                        downloadProgress = state.mediaDownloadProgress,
                        downloadFailed = state.mediaDownloadFailed,
                        onTileClick = { item -> if (selectionMode) onToggleSelection(item.id) else onAttachmentClick(item) },
                        onTileLongClick = onLongClick,
                        onEnsureImagePreview = onEnsureImagePreview,
                        nonVisualItems = nonVisual,
                        caption = entry.messages.firstOrNull { it.content.isNotBlank() }?.content.orEmpty(),
                        onRequestContextMenu = { message ->
                            if (selectionMode) onToggleSelection(message.id) else onMessageContextMenu(message)
                        },
                        last = last,
                    )
                }
            }
        }
    }
}

/**
 * Row around one bubble: the selection mark in selection mode, the bubble on the sender's side
 * with a 48 dp gap on the other, and the swipe-to-reply gesture (left only, clamped at 96 dp, a
 * reply from 56 dp with one haptic tick) outside selection mode.
 */
@Composable
private fun ChatSwipeRow(
    messageId: String,
    isMine: Boolean,
    isSelected: Boolean,
    selectionMode: Boolean,
    colors: ChatUiColors,
    onSwipeReply: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    measureKind: String,
    bubble: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val maxSwipePx = with(density) { 96.dp.toPx() }
    val replyTriggerPx = with(density) { 56.dp.toPx() }
    // The offset is keyed on the id, so a row that shows a different message starts at zero again.
    val offsetX = remember(messageId) { Animatable(0f) }
    // The flag records whether the current drag has already crossed the reply threshold. It is
    // passed to the drag and settle helpers, and it is cleared on cancel.
    val firedThreshold = remember(messageId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The gesture block restarts only when the id or the selection mode changes. Reading the
    // callback through this state gives the latest lambda without restarting the gesture.
    val currentOnSwipeReply = rememberUpdatedState(onSwipeReply)
    val haptic = LocalHapticFeedback.current
    // A leftward offset of half the trigger distance gives 0.5. Offsets to the right clamp to 0,
    // and offsets past the trigger clamp to 1.
    val revealProgress = (-offsetX.value / replyTriggerPx).coerceIn(0f, 1f)
    Box(
        Modifier
            .fillMaxWidth()
            .chatMeasure("bubble", messageId, measureKind, true)
            .pointerInput(messageId, selectionMode) {
                // In selection mode no drag detector is installed, so horizontal drags do not move
                // the row.
                if (selectionMode) return@pointerInput
                // Each drag step launches its own coroutine that applies the delta. On release,
                // the settle helper receives the offset, the trigger distance, the latest reply
                // callback and the flag.
                detectHorizontalDragGestures(
                    onDragEnd = { scope.launch { settleSwipeAndReply(offsetX, replyTriggerPx, { currentOnSwipeReply.value() }, firedThreshold) } },
                    onDragCancel = {
                        scope.launch {
                            // The flag is cleared before the spring back starts, so a new drag
                            // starts from a clean state. A cancelled drag never replies.
                            firedThreshold.value = false
                            offsetX.animateTo(0f)
                        }
                    },
                    onHorizontalDrag = { _, dragAmount ->
                        scope.launch {
                            dragSwipeAndUpdateThreshold(offsetX, dragAmount, maxSwipePx, replyTriggerPx, haptic, firedThreshold)
                        }
                    },
                )
            },
    ) {
        // The reply icon is only composed while the row is pulled left. As progress goes from 0 to
        // 1, the circle's alpha rises from 0.1 to 0.28 and the icon's from 0.5 to 1.0.
        if (revealProgress > 0f) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 12.dp)
                    .size(36.dp)
                    .background(colors.primary.copy(alpha = 0.18f * revealProgress + 0.1f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Reply, null, Modifier.size(20.dp), tint = colors.primary.copy(alpha = 0.5f * revealProgress + 0.5f))
            }
        }
        // The offset lambda reads the Animatable during layout, so only the bubble row moves. The
        // reply icon stays fixed at the end of the Box behind it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selection mark is drawn only in selection mode: a filled circle with a check
            // when the row is selected, an outlined circle otherwise.
            if (selectionMode) {
                Spacer(Modifier.width(4.dp))
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .then(
                            if (isSelected) {
                                Modifier.background(colors.primary)
                            } else {
                                Modifier.border(1.5.dp, colors.textHint, CircleShape)
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (isSelected) {
                        Icon(Icons.Default.Check, stringResource(R.string.chat_bubble_selected), Modifier.size(14.dp), Color.White)
                    }
                }
            }
            // The 48 dp gap always goes on the side away from the sender. Other users' bubbles get
            // 8 dp at the start in selection mode, to clear the selection mark.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = if (isMine) 48.dp else if (selectionMode) 8.dp else 0.dp,
                        end = if (isMine) 0.dp else 48.dp,
                    ),
                horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
            ) {
                bubble()
            }
        }
    }
}

/** Centred pill naming the day of the messages below it, with the year only for other years. */
@Composable
private fun ChatDateHeader(epochDay: Long, colors: ChatUiColors) {
    // The epoch day counts days from 1970-01-01. The current year comes from the device's default
    // time zone.
    val date = LocalDate.ofEpochDay(epochDay)
    val context = LocalContext.current
    // The year is compared with today's on every recomposition. The pattern with the year is
    // chosen only when the day falls in a different year.
    val pattern = context.getString(
        if (date.year == LocalDate.now().year) R.string.chat_date_separator_pattern else R.string.chat_date_separator_pattern_with_year,
    )
    // The first configured locale is used, so month and day names follow the device language.
    val locale = context.resources.configuration.locales[0]
    // Formatting runs again only when the day, the chosen pattern or the locale changes.
    val label = remember(epochDay, pattern, locale) { date.format(DateTimeFormatter.ofPattern(pattern, locale)) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A 999 dp corner radius rounds the short label into a pill shape.
        Surface(shape = RoundedCornerShape(999.dp), color = colors.surfaceVariant.copy(alpha = 0.85f)) {
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** Line above the first message the user has not read yet. */
@Composable
private fun ChatUnreadDivider(colors: ChatUiColors) {
    // The two dividers have equal weight, so they share the spare width evenly and keep the label
    // centred.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = colors.primary.copy(alpha = 0.3f))
        Text(
            text = stringResource(R.string.chat_unread_divider),
            color = colors.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = colors.primary.copy(alpha = 0.3f))
    }
}

/** Service message (member joined, title changed, …): a centred pill with its text. */
@Composable
private fun ChatSystemMessage(message: Message, colors: ChatUiColors) {
    // The message content is shown as it is. The pill has no click or long-press handling.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(shape = RoundedCornerShape(999.dp), color = colors.surfaceVariant) {
            Text(
                text = message.content,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
