/*
 * Renders the body of a scheduled-messages sheet: a header row with an icon and title, then either
 * an empty-state text or a lazy list of items, then bottom spacing. Cancel and send-now are passed
 * to the caller's callbacks as the message id. Reschedule and edit call nothing; they write the
 * chosen message into the two MutableState holders the caller supplies, so any composition reading
 * those states sees the selection and recomposes.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.R
import ru.selnenor.chat.core.model.ScheduledMessage

/**
 * The two target states are only written here, never read or reset to null, so clearing a
 * selection is left to whoever owns them.
 */
@Composable
internal fun ScheduledMessagesSheetBody(
    scheduledMessages: List<ScheduledMessage>,
    onCancel: (String) -> Unit,
    onSendNow: (String) -> Unit,
    editTarget: MutableState<ScheduledMessage?>,
    rescheduleTarget: MutableState<ScheduledMessage?>,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description marks the icon as decorative, because the title text
            // beside it already names the section.
            Icon(Icons.Default.Schedule, null)
            Spacer(Modifier.size(8.dp))
            Text(
                text = stringResource(R.string.schedule_list_title),
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp,
            )
        }
        // With no messages, a placeholder text is shown and no LazyColumn is created.
        if (scheduledMessages.isEmpty()) {
            Text(
                text = stringResource(R.string.schedule_list_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 24.dp),
            )
        } else {
            LazyColumn {
                // Keying rows by message id keeps each row's state with its message when entries
                // are removed or reordered; ids must be unique in the list, because LazyColumn
                // throws on duplicate keys.
                items(
                    count = scheduledMessages.size,
                    key = { scheduledMessages[it].id },
                ) { index ->
                    val item = scheduledMessages[index]
                    // Each lambda captures this row's item, so a button acts on its own message
                    // even after the list changes.
                    ScheduledMessageListItem(
                        item = item,
                        onCancel = { onCancel(item.id) },
                        onSendNow = { onSendNow(item.id) },
                        onReschedule = { rescheduleTarget.value = item },
                        onEdit = { editTarget.value = item },
                    )
                }
            }
        }
        // Added after both branches, so the sheet keeps the same bottom gap whether or not the
        // list is empty.
        Spacer(Modifier.height(16.dp))
    }
}
