/*
 * Function object that hands each message straight to the supplied attachment-click callback.
 */
package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.Message

private class AttachmentClickAction(
    private val onAttachmentClick: (Message) -> Unit,
) : Function1<Message, Unit> {
    override fun invoke(message: Message) {
        onAttachmentClick(message)
    }
}
