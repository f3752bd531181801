/*
 * Renders the chat toolbar title as one clickable row that calls onShowMembers when tapped. The
 * row holds the room avatar, the chat name with an optional badge, and a single status line. The
 * room kind comes from comparing roomType with the strings "saved", "group" and "private". The
 * status text follows a fixed priority, and its colour is chosen separately.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.formatLastSeenText
import ru.selnenor.chat.ui.util.formatTypingText

@Composable
internal fun ChatToolbarTitleContent(
    onShowMembers: () -> Unit,
    roomType: String,
    colors: ChatUiColors,
    chatTitle: String,
    avatarUrl: String?,
    isLoading: Boolean,
    isOffline: Boolean,
    context: Context,
    typingUsers: Set<String>,
    members: List<ChatMember>,
    currentUserId: String?,
    otherMember: ChatMember?,
) {
    // Saved rooms get their own avatar flag and always show the saved-notes status, whatever the
    // loading, network or typing state.
    val isSaved = roomType == "saved"
    Row(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onShowMembers)
            .padding(start = 6.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RoomAvatar(
            fallbackTitle = chatTitle,
            avatarUrl = avatarUrl,
            isGroup = roomType == "group",
            isSaved = isSaved,
            size = 36.dp,
            color1 = colors.primary,
            color2 = colors.accent,
            contentColor = colors.textPrimary,
            iconTint = colors.textPrimary,
        )
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // With fill = false, a short title keeps its own width so the badge sits right
                // after it, while a long title is ellipsized.
                Text(text = chatTitle, modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, style = MaterialTheme.typography.titleSmall)
                if (roomType == "private") {
                    val badge = otherMember?.emojiStatus
                    // The badge shows only in private rooms, when the other member has a non-blank
                    // emoji status or is premium; a null otherMember meets neither condition.
                    if (!badge.isNullOrBlank() || (otherMember?.isPremium == true)) {
                        UserNameBadge(emoji = otherMember?.emojiStatus, isPremium = otherMember?.isPremium == true, size = 14.dp)
                    }
                }
            }
            // Typing text is computed only when the chat is loaded and online. When the result is
            // null, the later branches decide the status. A null currentUserId is passed as an
            // empty string.
            val typingText = if (!isLoading && !isOffline) {
                formatTypingText(context, typingUsers, members, currentUserId.orEmpty(), roomType)
            } else {
                null
            }
            val statusText =
                if (isSaved) stringResource(R.string.chat_status_saved_notes)
                else when {
                    typingText != null -> typingText
                    isLoading -> stringResource(R.string.chat_status_loading)
                    isOffline -> stringResource(R.string.chat_status_no_network)
                    // For example, a group with 3 members and no typing, loading or offline state
                    // gets the group status filled with the plural count for 3. A group with no
                    // members falls through to the online string.
                    roomType == "group" && members.isNotEmpty() -> stringResource(R.string.chat_status_group, pluralStringResource(R.plurals.chat_members_count, members.size, members.size))
                    // When otherMember is null, formatLastSeenText receives a null timestamp.
                    roomType == "private" -> if (otherMember?.isOnline == true) stringResource(R.string.chat_status_online) else formatLastSeenText(context, otherMember?.lastSeenAt)
                    members.isNotEmpty() -> pluralStringResource(R.plurals.chat_members_count, members.size, members.size)
                    else -> stringResource(R.string.chat_status_online)
                }
            // Offline is checked first, so the error colour wins even in saved rooms; the typing
            // colour needs a non-null typingText, which requires a loaded, online chat.
            val statusColor = when {
                isOffline -> colors.error
                typingText != null -> colors.primary
                else -> colors.textSecondary
            }
            Text(
                text = statusText,
                color = statusColor,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
