package ru.selnenor.chat.ui.screen

import ru.selnenor.chat.core.model.Message

/**
 * A blank message handed to the context menu while no message is selected, so the menu's message
 * parameter can stay non-null. The menu is not visible then, so nothing reads its fields.
 */
internal val EMPTY_MESSAGE: Message = Message(
    id = "",
    roomId = "",
    senderId = "",
    content = "",
    status = "",
    createdAt = "",
)
