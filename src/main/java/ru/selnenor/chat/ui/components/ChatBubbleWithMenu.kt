/*
 * Wraps ChatMessageBubble so a caller passes only the handlers and flags it needs, with no-op,
 * false or null defaults for the rest. Three of the bubble's callbacks are built here as
 * remembered lambdas that close over the message: tap, long press and reaction tap. Every other
 * value is handed straight through. The tap lambda reads selectionCount, and the same count
 * becomes the bubble's selectionMode flag, so both switch together when selection starts or ends.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.common.Player
import ru.selnenor.chat.core.model.InlineKeyboardButton
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Удобная обёртка, устраняющая бойлерплейт передачи обработчиков в [ChatMessageBubble].
 */
@Composable
fun ChatBubbleWithMenu(
    message: Message,
    currentUserId: String,
    colors: ChatUiColors,
    showSender: Boolean = false,
    showAvatar: Boolean = false,
    showTime: Boolean = false,
    showStatus: Boolean = false,
    isHighlighted: Boolean = false,
    selectionCount: Int = 0,
    replyText: String? = null,
    highlightedIndex: Int? = null,
    isSelected: Boolean = false,
    isEdited: Boolean = false,
    onMessageClick: (Message) -> Unit = {},
    onButtonClick: (InlineKeyboardButton, Message) -> Unit = { _, _ -> },
    onReply: (Message) -> Unit = {},
    onForward: (Message) -> Unit = {},
    onDelete: (Message) -> Unit = {},
    onCopyText: (String) -> Unit = {},
    onOpenUrl: (String, String) -> Unit = { _, _ -> },
    onOpenLink: (String, String) -> Unit = { _, _ -> },
    onVote: (String, String, List<String>) -> Unit = { _, _, _ -> },
    onAction: (String, String, String, Boolean) -> Unit = { _, _, _, _ -> },
    onPin: (Message) -> Unit = {},
    /** Тап по сообщению вне режима выделения. */
    onEdit: (Message) -> Unit = {},
    /** Получает id сообщения: long-press и тап в режиме выделения. */
    onMention: (String) -> Unit = {},
    /** Тап по реакции. */
    onReact: (Message) -> Unit = {},
    onRetry: (Message) -> Unit = {},
    caption: String? = null,
    isCaptionVisible: Boolean = false,
    positionMs: () -> Long = ZeroPositionMs,
    offsetMs: Long = 0L,
    scale: Float = 1f,
    onMediaClick: (Message) -> Unit = {},
    onMediaLongClick: (Message) -> Unit = {},
    isExpanded: Boolean = false,
    onAvatarClick: ((Message) -> Unit)? = null,
    senderAvatarUrl: String? = null,
    player: Player? = null,
    mediaSource: String? = null,
    autoPlay: Boolean = true,
    showDivider: Boolean = false,
    showTimestamp: Boolean = false,
    timeProvider: () -> Long = ZeroPositionMs,
    playbackPositionMs: Long = 0L,
    onPlayerStateChange: (Message) -> Unit = {},
) {
    // В режиме выделения тап по сообщению передаёт его id в onMention; иначе — вызывает onEdit.
    // Long-press передаёт id сообщения в onMention; тап по реакции → onReact.
    val onMessageTap: () -> Unit = remember(selectionCount, onMention, message, onEdit) {
        {
            // The check is count > 0, so a count of 0 or below sends the tap to onEdit, while
            // selectionCount = 2 sends message.id to onMention. All four values used inside are
            // remember keys, so the lambda is rebuilt whenever one changes and never calls an old
            // message or handler.
            if (selectionCount > 0) onMention(message.id) else onEdit(message)
        }
    }
    // Keyed on onMention and message only, because selection state plays no part here: every long
    // press reports the id. Keeping the same instance across recompositions lets the bubble
    // receive an unchanged callback when nothing it depends on has changed.
    val onMessageLongPress: () -> Unit = remember(onMention, message) {
        { onMention(message.id) }
    }
    // Same pattern as the long press, but the whole Message is passed rather than its id, and the
    // lambda is rebuilt only when onReact or message changes.
    val onReactionTap: () -> Unit = remember(onReact, message) {
        { onReact(message) }
    }
    // selectionMode is computed from the count, so selectionCount = 1 and selectionCount = 5 both
    // give true. onAvatarClick keeps its nullability and may reach onSenderClick as null. Player,
    // the position providers and the other values are passed unchanged.
    ChatMessageBubble(
        message = message,
        currentUserId = currentUserId,
        colors = colors,
        isPinned = showSender,
        showTail = showAvatar,
        isSelected = showTime,
        isHighlighted = showStatus,
        isSearchMatch = isHighlighted,
        selectionMode = selectionCount > 0,
        imagePreviewPath = replyText,
        mediaDurationSec = highlightedIndex,
        isPlaying = isSelected,
        isExpanded = isEdited,
        onClick = onMessageClick,
        onButtonClick = onButtonClick,
        onReply = onReply,
        onEnsureImagePreview = onForward,
        onLongClick = onDelete,
        onUrlClick = onCopyText,
        onMediaDone = onOpenUrl,
        onMediaError = onOpenLink,
        onMediaInfo = onVote,
        onMediaState = onAction,
        onOpenThread = onPin,
        onBubbleClick = onMessageTap,
        onBubbleLongClick = onMessageLongPress,
        onSwipeReply = onReactionTap,
        onOpen = onRetry,
        imageUrl = caption,
        isOwnLocal = isCaptionVisible,
        positionProvider = positionMs,
        startPositionMs = offsetMs,
        animationStep = scale,
        onAction = onMediaClick,
        onMediaClick = onMediaLongClick,
        isUploading = isExpanded,
        onSenderClick = onAvatarClick,
        fileName = senderAvatarUrl,
        player = player,
        playingMessageId = mediaSource,
        isOutgoing = autoPlay,
        isRead = showDivider,
        isRoundPlaying = showTimestamp,
        durationProvider = timeProvider,
        durationMs = playbackPositionMs,
        onRetry = onPlayerStateChange,
    )
}
