/*
 * Renders one chat-list row and its last-message preview. ChatRoomItem derives the mute flag, a
 * typing-or-draft preview line and the title from the room and the current user. It reports the
 * title and last message upward through onPreviewChange, then hands the visible row to
 * ChatRoomItemContent inside the caller's swipe container. The row and an optional dropdown menu
 * share the menuExpanded flag. LastMessagePreview draws the message line, putting a delivery mark
 * before the user's own messages and using previewText to choose between text and a media label.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.CompositionLocalProvider
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.chat.ui.util.formatTypingText
import ru.selnenor.chat.ui.util.getChatTitle
import ru.selnenor.chat.ui.util.getPrivatePeer
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Default container that just invokes its content, so rows without swipe actions render unwrapped.
 */
private val NoSwipeContainer: @Composable (@Composable () -> Unit) -> Unit = {
    it()
}

@Composable
fun ChatRoomItem(
    room: ChatRoom,
    colors: ChatListColors,
    currentUserId: String? = null,
    typingUserIds: Set<String> = emptySet(),
    isSelected: Boolean = false,
    titlePrefix: String = "",
    avatarUrl: String? = null,
    draft: String? = null,
    onClick: (ChatRoom) -> Unit,
    onAvatarClick: (String) -> Unit = {},
    onPreviewChange: (roomId: String, title: String, lastMessage: Message?) -> Unit = { _, _, _ -> },
    menuContent: (@Composable ColumnScope.(room: ChatRoom, dismiss: () -> Unit) -> Unit)? = null,
    swipeContainer: @Composable (content: @Composable () -> Unit) -> Unit = NoSwipeContainer
) {
    // The row opens the menu through the callback passed to ChatRoomItemContent; the menu closes
    // it on dismiss or through the dismiss lambda given to menuContent.
    var menuExpanded by remember { mutableStateOf(false) }
    val localePopupProviders = localePopupProviders()
    val context = LocalContext.current

    val peer = getPrivatePeer(room, currentUserId)
    // Null when currentUserId or members is null or the user is not listed, in which case isMuted
    // is false.
    val member = room.members?.find { it.userId == currentUserId }
    // Recomputed only when the mute deadline of the current user changes
    val isMuted = remember(member?.mutedUntil) {
        // Both a timed mute and a permanent mute count as muted; any other state does not.
        val muteState = member?.muteState
        muteState is ChatMuteState.MutedUntil || muteState == ChatMuteState.MutedForever
    }
    // Null members and user id are passed as an empty list and an empty string; a non-null result
    // takes precedence over any draft.
    val typingText = formatTypingText(
        context,
        typingUserIds,
        room.members ?: emptyList(),
        currentUserId ?: "",
        room.type
    )
    // An unsent draft stands in the preview line, after typing, as "Draft: text".
    val draftPrefix = stringResource(R.string.chat_room_draft_prefix)
    // A draft of only whitespace counts as no draft, so with no one typing previewLine is null; a
    // draft "hi" with no typing gives the prefix, a space, then "hi".
    val previewLine = typingText ?: draft?.takeIf { it.isNotBlank() }?.let { "$draftPrefix $it" }
    val savedTitle = stringResource(R.string.chat_room_saved_title)
    val fallbackTitle = stringResource(R.string.chat_room_fallback_title)
    val chatTitle = getChatTitle(room, currentUserId, savedTitle, fallbackTitle)

    // Keys include the last message's content and media fields as well as its id, so an edit that
    // keeps the id but changes the text re-runs the callback; changes to other fields such as
    // status do not.
    LaunchedEffect(room.id, room.lastMessage?.id, room.lastMessage?.content, room.lastMessage?.mediaType, room.lastMessage?.mediaUrl, room.lastMessage?.mediaFileName, chatTitle) {
        onPreviewChange(room.id, chatTitle, room.lastMessage)
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The dropdown is a sibling of the swipe container in the Box, so it anchors to the row's
        // top-start rather than moving with swiped content.
        swipeContainer {
            ChatRoomItemContent(room, onAvatarClick, menuContent, onClick, { menuExpanded = it }, currentUserId, savedTitle, fallbackTitle, colors, titlePrefix, peer, isMuted, isSelected, previewLine, avatarUrl)
        }
        // Without menuContent no menu is composed, so setting menuExpanded to true shows nothing.
        if (menuContent != null) {
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // The providers from localePopupProviders are re-applied around the menu items
                // inside the popup.
                CompositionLocalProvider(*localePopupProviders) {
                    menuContent(room) { menuExpanded = false }
                }
            }
        }
    }
}

/**
 * Non-blank text always wins over media. Otherwise: "image" gives the photo label, and "video"
 * gives the video-message label when round, else the video label. Any other type with a URL or
 * file name gives the file label; e.g. blank content with file name "a.pdf" yields the file label.
 */
private fun previewText(message: Message, context: Context): String {
    if (message.content.isNotBlank()) return message.content
    return when {
        message.mediaType == "image" -> context.getString(R.string.chat_media_photo)
        message.mediaType == "video" -> if (message.isRound)
            context.getString(R.string.chat_room_video_message)
        else context.getString(R.string.chat_media_video)

        !message.mediaUrl.isNullOrBlank() || !message.mediaFileName.isNullOrBlank() ->
            context.getString(R.string.chat_media_file)

        else -> context.getString(R.string.chat_room_new_message)
    }
}

@Composable
internal fun LastMessagePreview(
    message: Message?,
    currentUserId: String?,
    colors: ChatListColors,
    showStatus: Boolean = true,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // A null message shows a dimmed placeholder and returns early, so no status mark is drawn.
    if (message == null) {
        Text(
            text = stringResource(R.string.chat_room_no_messages),
            color = colors.textMuted.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = modifier
        )
        return
    }

    // Status marks appear only for the user's own messages, and never when currentUserId is null.
    val isOwnMessage = currentUserId != null && message.senderId == currentUserId

    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (isOwnMessage && showStatus) {
            // "sending" shows a clock, "failed" a bold "!" in the error colour, "read" two checks
            // in the accent colour, "delivered" two checks, and any other status one check.
            when (message.status) {
                "sending" -> Icon(Icons.Default.Schedule, null, Modifier.size(12.dp), tint = colors.textSecondary)
                "failed" -> Text("!", color = colors.error, style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold))
                else -> Text(if (message.status == "read" || message.status == "delivered") "✓✓" else "✓", color = if (message.status == "read") colors.accent else colors.textSecondary, style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
            }
        }
        // weight(1f) gives the text the width left after the mark, so long previews ellipsize on
        // one line.
        Text(previewText(message, context), color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
    }
}
