/*
 * Passes each message unchanged to the supplied start-download callback, as a one-argument
 * function object.
 */
package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.Message

private class StartMediaDownloadAction(
    private val onStartMediaDownload: (Message) -> Unit,
) : Function1<Message, Unit> {
    override fun invoke(message: Message) {
        onStartMediaDownload(message)
    }
}
