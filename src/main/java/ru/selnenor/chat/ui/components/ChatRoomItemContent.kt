package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.chat.ui.util.formatTime
import ru.selnenor.chat.ui.util.getChatAvatarUrl
import ru.selnenor.chat.ui.util.getChatTitle

/**
 * The visible row of a chat-list entry: avatar, title with its badges, the time of the last
 * message, and below it the typing line or the last-message preview with the unread counter. A
 * tap opens the room; a long press opens the room menu when the caller supplies one. Tapping the
 * avatar of a private chat reports the peer.
 */
@Composable
internal fun ChatRoomItemContent(
    room: ChatRoom,
    onAvatarClick: (String) -> Unit,
    menuContent: (@Composable ColumnScope.(room: ChatRoom, dismiss: () -> Unit) -> Unit)?,
    onClick: (ChatRoom) -> Unit,
    setMenuExpanded: (Boolean) -> Unit,
    currentUserId: String?,
    savedTitle: String,
    fallbackTitle: String,
    colors: ChatListColors,
    titlePrefix: String,
    peer: ChatMember?,
    isMuted: Boolean,
    isSelected: Boolean,
    typingText: String?,
    avatarUrl: String?,
) {
    val title = getChatTitle(room, currentUserId, savedTitle, fallbackTitle)
    val isSaved = room.type == "saved"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) colors.accent.copy(alpha = 0.12f) else colors.cardBg.copy(alpha = 0f))
            .combinedClickable(
                onClick = { onClick(room) },
                onLongClick = if (menuContent != null) ({ setMenuExpanded(true) }) else null,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RoomAvatar(
            fallbackTitle = title,
            avatarUrl = avatarUrl ?: getChatAvatarUrl(room, currentUserId),
            isGroup = room.type == "group",
            size = 52.dp,
            modifier = Modifier.combinedClickable(
                onClick = { if (peer != null) onAvatarClick(peer.userId) else onClick(room) },
            ),
            color1 = colors.gradientStart,
            color2 = colors.gradientEnd,
            contentColor = colors.textOnAccent,
            iconTint = colors.textOnAccent,
            isSaved = isSaved,
        )
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = titlePrefix + title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (room.type == "group") {
                    Surface(shape = RoundedCornerShape(6.dp), color = colors.accent.copy(alpha = 0.12f)) {
                        ChatRoomItemGroupBadge(colors)
                    }
                }
                if (isMuted) {
                    Icon(
                        Icons.Default.NotificationsOff,
                        contentDescription = stringResource(R.string.chat_room_muted_badge),
                        modifier = Modifier.size(14.dp),
                        tint = colors.textMuted,
                    )
                }
                if (room.activeCall) {
                    Icon(
                        Icons.Default.Call,
                        contentDescription = stringResource(R.string.chat_room_active_call),
                        modifier = Modifier.size(14.dp),
                        tint = colors.accent,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (typingText != null) {
                    Text(
                        text = typingText,
                        modifier = Modifier.weight(1f),
                        color = colors.accent,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else if (room.myAcceptState == "pending_accept") {
                    Text(
                        text = stringResource(R.string.chat_room_pending_request),
                        modifier = Modifier.weight(1f),
                        color = colors.warning,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                    )
                } else {
                    LastMessagePreview(
                        message = room.lastMessage,
                        currentUserId = currentUserId,
                        colors = colors,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = formatTime(room.lastMessage?.createdAt ?: room.createdAt),
                color = colors.textHint,
                fontSize = 12.sp,
            )
            when {
                room.unreadCount > 0 -> Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = if (isMuted) colors.textMuted else colors.accent,
                ) {
                    // More than 99 unread reads "99+".
                    Text(
                        text = if (room.unreadCount > 99) "99+" else room.unreadCount.toString(),
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                        color = colors.textOnAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                room.pinnedOrder != null -> Icon(
                    Icons.Default.PushPin,
                    contentDescription = stringResource(R.string.chat_room_pinned_badge),
                    modifier = Modifier.size(14.dp),
                    tint = colors.textHint,
                )
            }
        }
    }
}
