/*
 * Renders one chat bubble for a call event from CallMetadata. It works out whether the call counts
 * as a problem for this user, which icon and title to show, and an optional details line. It then
 * lays these out in a column above a right-aligned ChatMessageTimestamp. The error colour applies
 * only to incoming calls: group calls use the per-user missed check, and one-to-one calls use the
 * missed or declined flags. The whole column takes both tap and long-press.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallMissedOutgoing
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.CallMetadata
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import java.util.Locale

@Composable
fun ChatCallContent(
    call: CallMetadata,
    outgoing: Boolean,
    currentUserId: String?,
    colors: ChatUiColors,
    createdAt: String,
    status: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val joinedUserIds = call.joinedUserIds
    // A group call counts as missed for this user if it was missed overall or the user never joined it
    val userMissedGroupCall = call.isGroup && (
        call.isMissed ||
            (joinedUserIds != null && currentUserId != null && !joinedUserIds.contains(currentUserId))
        )
    // Outgoing calls are never red. Example: an incoming group call that was not missed and that
    // the user joined gives false. An incoming one-to-one call that was declined gives true.
    val isError = !outgoing && (if (call.isGroup) userMissedGroupCall else call.isMissed || call.isDeclined)
    val contentColor = if (isError) colors.error else colors.textPrimary
    val accentColor = if (isError) colors.error else colors.accent
    // Branch order decides the icon. A group call is checked first, then video, so a one-to-one
    // video call gets the camera icon whether or not it was answered. Only audio one-to-one calls
    // get a direction arrow.
    val icon = when {
        call.isGroup -> if (call.isVideo) Icons.Filled.Videocam else Icons.Filled.Groups
        call.isVideo -> Icons.Filled.Videocam
        call.isAnswered -> if (outgoing) Icons.Filled.CallMade else Icons.Filled.CallReceived
        outgoing -> Icons.Filled.CallMissedOutgoing
        else -> Icons.Filled.CallMissed
    }
    // A group title ignores isDeclined. For one-to-one calls, missed is checked before declined,
    // so a call with both flags reads as missed, or as cancelled when it is outgoing.
    val title = when {
        call.isGroup -> stringResource(
            if (userMissedGroupCall && !outgoing) {
                R.string.chat_call_group_missed
            } else {
                R.string.chat_call_group
            },
        )
        call.isMissed -> stringResource(
            if (outgoing) R.string.chat_call_cancelled else R.string.chat_call_missed,
        )
        call.isDeclined -> stringResource(R.string.chat_call_declined)
        outgoing -> stringResource(R.string.chat_call_outgoing)
        else -> stringResource(R.string.chat_call_incoming)
    }
    // Unanswered calls and calls with a duration of zero or less show no duration.
    val durationText = if (call.isAnswered && call.duration > 0) {
        formatCallDuration(call.duration)
    } else {
        null
    }
    // The participant count is passed twice: once to pick the plural form and once as the format
    // argument.
    val participantsText = if (call.isGroup && call.participants > 0) {
        pluralStringResource(R.plurals.chat_call_group_participants, call.participants, call.participants)
    } else {
        null
    }
    // takeIf turns an empty list into null, so the secondary Text below is skipped instead of
    // showing an empty line.
    val details = listOfNotNull(durationText, participantsText).takeIf { it.isNotEmpty() }?.joinToString(" · ")

    Column(
        modifier = modifier
            .widthIn(min = 168.dp)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription makes accessibility services skip the icon, so only the
            // title text is read out.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = accentColor)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier) {
                Text(
                    text = title,
                    color = contentColor,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (details != null) {
                    Text(
                        text = details,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Bottom,
        ) {
            ChatMessageTimestamp(
                createdAt = createdAt,
                isOutgoing = outgoing,
                status = status,
                colors = colors,
            )
        }
    }
}

/**
 * Splits seconds into h:mm:ss, or m:ss under an hour. Example: 3725 gives 5 s, 62 % 60 = 2 min and
 * 1 h, so "1:02:05". 125 gives "2:05". Locale.US keeps the digits ASCII.
 */
private fun formatCallDuration(totalSeconds: Int): String {
    val seconds = totalSeconds % 60
    val minutes = (totalSeconds / 60) % 60
    val hours = totalSeconds / 3600
    return if (hours > 0) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}
