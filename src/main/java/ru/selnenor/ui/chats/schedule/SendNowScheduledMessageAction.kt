/*
 * Binds a send-now callback to one scheduled message, passing its id when invoked.
 */
package ru.selnenor.ui.chats.schedule

import ru.selnenor.chat.core.model.ScheduledMessage

internal class SendNowScheduledMessageAction(
    private val onSendNow: (String) -> Unit,
    private val item: ScheduledMessage,
) : () -> Unit {
    override fun invoke() = onSendNow(item.id)
}
