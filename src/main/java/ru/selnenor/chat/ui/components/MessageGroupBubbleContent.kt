/*
 * Builds the inner content of a chat bubble that groups several messages. It shows an optional
 * sender name and reply quote from the first message, a media grid for visual items, stacked file
 * rows for non-visual items, an optional caption with mentions and links, and a timestamp footer
 * from the last message. The caller splits the group into visualItems and nonVisualItems and
 * supplies the preview, progress and failure collections, which pass through to the grid. Tile
 * taps report the tapped message, while caption long-press and footer taps or long-presses open
 * the context menu for the last message.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.ReplyInfo
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.LocalChatTextScale
import ru.selnenor.chat.ui.util.buildMentionAnnotatedString

/**
 * Reply quote at the top of a media-group bubble. Quotes longer than 80 characters get an ellipsis appended: 100 characters show 80 plus "…",
 * exactly 80 show none. The two-line limit may cut the preview further.
 */
@Composable
private fun MessageGroupBubbleContentReply(
    reply: ReplyInfo,
    colors: ChatUiColors,
) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val scale = LocalChatTextScale.current
        Text(
            text = stringResource(
                R.string.chat_reply_to_label,
                reply.senderName ?: stringResource(R.string.chat_unknown_sender),
            ),
            color = colors.textSecondary,
            fontSize = 11.sp * scale,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
        // Preview of the quoted text, cut to 80 characters
        Text(
            text = reply.content.take(80) + if (reply.content.length > 80) "\u2026" else "",
            color = colors.textHint,
            fontSize = 10.sp * scale,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The opt-in covers combinedClickable, which the footer row below uses.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageGroupBubbleContent(
    isGroupChat: Boolean,
    mine: Boolean,
    first: Message,
    colors: ChatUiColors,
    visualItems: List<Message>,
    selectionMode: Boolean,
    previewPaths: Map<String, String>,
    downloadProgress: Map<String, Int>,
    downloadFailed: Set<String>,
    onTileClick: (Message) -> Unit,
    onTileLongClick: () -> Unit,
    onEnsureImagePreview: (Message) -> Unit,
    nonVisualItems: List<Message>,
    caption: String,
    onRequestContextMenu: (Message) -> Unit,
    last: Message,
) {
    val contentModifier = Modifier.padding(6.dp)
    Column(modifier = contentModifier) {
        // The sender name line appears only in group chats, only on messages not sent by the user,
        // and only when the first message has a non-empty name.
        if (isGroupChat && !mine && !first.senderName.isNullOrEmpty()) {
            // This is non-null here because the condition above rejects both null and empty names.
            val name = first.senderName!!
            Text(
                text = name,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = colors.gradientStart,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Only the first message's reply is rendered; replies on later messages of the group are
        // not shown here.
        val replyInfo = first.replyTo
        if (replyInfo != null) {
            Surface(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                shape = RoundedCornerShape(8.dp),
                color = colors.surfaceVariant.copy(alpha = 0.5f),
            ) {
                MessageGroupBubbleContentReply(replyInfo, colors)
            }
        }
        // All visual items go into one grid, and the preview, progress and failure collections are
        // handed over unchanged.
        if (visualItems.isNotEmpty()) {
            MediaGrid(
                visualItems,
                colors,
                selectionMode,
                previewPaths,
                downloadProgress,
                downloadFailed,
                onTileClick,
                onTileLongClick,
                onEnsureImagePreview,
            )
        }
        if (nonVisualItems.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Non-visual items are listed one per row, in their given order, 4dp apart.
                for (item in nonVisualItems) {
                    val attachment = item
                    // The lambda is remembered per attachment, so it keeps the same instance
                    // across recompositions until onTileClick or the attachment changes, and it
                    // calls onTileClick with that row's message.
                    val onClick = remember(onTileClick, attachment) {
                        { onTileClick.invoke(attachment) }
                    }
                    FileAttachmentRow(
                        attachment,
                        colors,
                        selectionMode,
                        onClick,
                        onTileLongClick,
                    )
                }
            }
        }
        // A caption made only of whitespace is treated as absent.
        if (caption.isNotBlank()) {
            val ts = LocalChatTextScale.current
            // At scale 1.0 this stays the theme style; otherwise it is replaced by a scaled copy,
            // so a 14.sp size at scale 1.5 becomes 21.sp.
            var bodyStyle = MaterialTheme.typography.bodyMedium
            // Scale caption font size and line height by the chat text scale
            if (ts != 1.0f) {
                bodyStyle = bodyStyle.copy(
                    fontSize = bodyStyle.fontSize * ts,
                    lineHeight = bodyStyle.lineHeight * ts,
                )
            }
            // The caption becomes an annotated string, using gradientStart and textPrimary as its
            // colors.
            val string = buildMentionAnnotatedString(caption, colors.gradientStart, colors.textPrimary)
            val captionLongClick = remember(onRequestContextMenu, last) {
                { onRequestContextMenu.invoke(last) }
            }
            // The fourth argument is false while selection mode is on, and long-pressing the
            // caption opens the context menu for the last message.
            MessageTextWithLinks(
                string,
                bodyStyle,
                Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                !selectionMode,
                onLongClick = captionLongClick,
            )
        }
        // A tap and a long-press on the footer both open the context menu for the last message,
        // and each lambda is remembered with the same keys as the caption one.
        val longPressClick = remember(onRequestContextMenu, last) {
            { onRequestContextMenu.invoke(last) }
        }
        val timestampClick = remember(onRequestContextMenu, last) {
            { onRequestContextMenu.invoke(last) }
        }
        val footerModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .combinedClickable(onLongClick = longPressClick, onClick = timestampClick)
        Row(
            modifier = footerModifier,
            horizontalArrangement = Arrangement.End,
        ) {
            // The time and status come from the last message of the group, not the first.
            ChatMessageTimestamp(
                last.createdAt,
                mine,
                last.status,
                colors,
            )
        }
    }
}
