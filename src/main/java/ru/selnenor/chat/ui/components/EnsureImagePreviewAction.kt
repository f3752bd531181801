/*
 * Function object that passes each message unchanged to the supplied image-preview callback.
 */
package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.Message

private class EnsureImagePreviewAction(
    private val onEnsureImagePreview: (Message) -> Unit,
) : Function1<Message, Unit> {
    override fun invoke(message: Message) {
        onEnsureImagePreview(message)
    }
}
