/*
 * Draws one local chat as a search-result row, with the avatar, the one-line title in which the
 * current search text is highlighted, and the last message preview. The title comes from the room
 * and the current user, with localized fallbacks. The highlighted text is cached and rebuilt only
 * when its inputs change. Tapping anywhere on the row hands the room to the caller.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.ui.components.LastMessagePreview
import ru.selnenor.chat.ui.components.RoomAvatar
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.chat.ui.util.getChatAvatarUrl
import ru.selnenor.chat.ui.util.getChatTitle
import ru.selnenor.chat.ui.util.highlightMatches
import ru.selnenor.ui.theme.Dimens

/**
 * One local chat in the search results: avatar, the title with the typed text highlighted and
 * the last message. Reading [query] here recomposes the row whenever the search text changes.
 */
@Composable
internal fun ChatRoomRow(
    room: ChatRoom,
    colors: ChatListColors,
    currentUserId: String,
    onOpenChat: (ChatRoom) -> Unit,
    query: MutableState<String>,
) {
    // Both strings are resolved here and passed to getChatTitle, which uses them as the titles for
    // saved and fallback chats.
    val savedTitle = stringResource(ru.selnenor.chat.ui.R.string.chat_room_saved_title)
    val fallbackTitle = stringResource(ru.selnenor.chat.ui.R.string.chat_room_fallback_title)
    val title = getChatTitle(room, currentUserId, savedTitle, fallbackTitle)
    // Surrounding spaces are trimmed before matching, so " ann " searches for "ann".
    val needle = query.value.trim()
    // The annotated title is rebuilt only when the title, the trimmed query or the accent colour
    // changes; other recompositions reuse it.
    val highlighted = remember(title, needle, colors.accent) {
        highlightMatches(
            text = title,
            query = needle,
            matchStyle = SpanStyle(color = colors.accent, fontWeight = FontWeight.Bold),
        )
    }
    // The click target spans the full width of the row, not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenChat(room) }
            .padding(horizontal = Dimens.rowPadH, vertical = Dimens.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The group and saved flags come from plain string comparisons on room.type, so any other
        // type sets neither flag.
        RoomAvatar(
            fallbackTitle = title,
            avatarUrl = getChatAvatarUrl(room, currentUserId),
            isGroup = room.type == "group",
            size = Dimens.avatarRow,
            color1 = colors.gradientStart,
            color2 = colors.gradientEnd,
            isSaved = room.type == "saved",
        )
        Spacer(Modifier.width(Dimens.space12))
        // The weight gives the text column the width left after the avatar and the spacer, so a
        // long title is cut with an ellipsis on its single line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = highlighted,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            LastMessagePreview(
                message = room.lastMessage,
                currentUserId = currentUserId,
                colors = colors,
            )
        }
    }
}
