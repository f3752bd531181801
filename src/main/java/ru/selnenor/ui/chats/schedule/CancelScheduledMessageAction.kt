/*
 * Binds a cancel callback to one scheduled message, passing its id when invoked.
 */
package ru.selnenor.ui.chats.schedule

import ru.selnenor.chat.core.model.ScheduledMessage

internal class CancelScheduledMessageAction(
    private val onCancel: (String) -> Unit,
    private val item: ScheduledMessage,
) : () -> Unit {
    override fun invoke() = onCancel(item.id)
}
