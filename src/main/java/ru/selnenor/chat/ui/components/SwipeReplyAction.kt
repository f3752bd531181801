/*
 * Function object that passes each message unchanged to the supplied swipe-reply callback.
 */
package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.Message

private class SwipeReplyAction(
    private val onSwipeReply: (Message) -> Unit,
) : Function1<Message, Unit> {
    override fun invoke(message: Message) {
        onSwipeReply(message)
    }
}
