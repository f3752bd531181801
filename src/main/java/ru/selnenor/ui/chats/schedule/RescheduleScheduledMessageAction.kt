/*
 * Invoking puts this scheduled message into the shared rescheduleTarget state, so Compose code
 * reading that state sees the new value.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.runtime.MutableState
import ru.selnenor.chat.core.model.ScheduledMessage

internal class RescheduleScheduledMessageAction(
    private val item: ScheduledMessage,
    private val rescheduleTarget: MutableState<ScheduledMessage?>,
) : () -> Unit {
    override fun invoke() {
        rescheduleTarget.value = item
    }
}
