/*
 * Passes each message unchanged to the supplied context-menu callback, as a one-argument function
 * object.
 */
package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.Message

private class MessageContextMenuAction(
    private val onMessageContextMenu: (Message) -> Unit,
) : Function1<Message, Unit> {
    override fun invoke(message: Message) {
        onMessageContextMenu(message)
    }
}
