/*
 * Invoking puts this scheduled message into the shared editTarget state, so Compose code reading
 * that state sees the new value.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.runtime.MutableState
import ru.selnenor.chat.core.model.ScheduledMessage

internal class EditScheduledMessageAction(
    private val item: ScheduledMessage,
    private val editTarget: MutableState<ScheduledMessage?>,
) : () -> Unit {
    override fun invoke() {
        editTarget.value = item
    }
}
