/*
 * Adapts a click that takes a button and a message into the supplied callback, passing the message
 * with both integer arguments set to 0.
 */
package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.InlineKeyboardButton
import ru.selnenor.chat.core.model.Message

private class InlineButtonClickAction(
    private val onInlineButtonClick: (Message, Int, Int) -> Unit,
) : Function2<InlineKeyboardButton, Message, Unit> {
    override fun invoke(
        button: InlineKeyboardButton,
        msg: Message,
    ) {
        onInlineButtonClick(msg, 0, 0)
    }
}
