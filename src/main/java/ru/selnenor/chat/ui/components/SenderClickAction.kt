/*
 * Passes a message's senderId to the click callback only when sender clicks are allowed; otherwise
 * the click does nothing.
 */
package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.Message

private class SenderClickAction(
    private val allowSenderClick: Boolean,
    private val onSenderClick: (String) -> Unit,
) : Function1<Message, Unit> {
    override fun invoke(message: Message) {
        if (allowSenderClick) {
            onSenderClick(message.senderId)
        }
    }
}
