/*
 * Builds a lazy-list row from an index by pairing the message with four actions. Cancel and
 * send-now pass the message id to callbacks. Edit and reschedule store the message in shared
 * state.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.selnenor.chat.core.model.ScheduledMessage

// Renders one scheduled message row followed by a divider.
class ScheduledMessageItem(
    private val items: kotlin.collections.List<ScheduledMessage>,
    private val onCancel: (String) -> Unit,
    private val onSendNow: (String) -> Unit,
    private val editTarget: MutableState<ScheduledMessage?>,
    private val rescheduleTarget: MutableState<ScheduledMessage?>,
) {
    @Composable
    operator fun invoke(rowScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this list access throws.
        val item = items[index]
        // remember keeps each action object across recompositions and makes a new one only when
        // its keys change.
        ScheduledRow(
            message = item,
            onCancel = remember(onCancel, item) { CancelScheduledMessageAction(onCancel, item) },
            onSendNow = remember(onSendNow, item) { SendNowScheduledMessageAction(onSendNow, item) },
            onEdit = remember(item) { EditScheduledMessageAction(item, editTarget) },
            onReschedule = remember(item) { RescheduleScheduledMessageAction(item, rescheduleTarget) },
        )
        HorizontalDivider()
    }
}
