package ru.selnenor.ui.chats.schedule

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import ru.selnenor.chat.core.model.ScheduledMessage

/**
 * One scheduled message in the scheduled-messages list: its row with the actions menu, then a
 * divider. The callbacks already know the item, so they take no arguments.
 */
@Composable
internal fun ScheduledMessageListItem(
    item: ScheduledMessage,
    onCancel: () -> Unit,
    onSendNow: () -> Unit,
    onReschedule: () -> Unit,
    onEdit: () -> Unit,
) {
    ScheduledRow(
        message = item,
        onCancel = onCancel,
        onSendNow = onSendNow,
        onEdit = onEdit,
        onReschedule = onReschedule,
    )
    HorizontalDivider()
}
