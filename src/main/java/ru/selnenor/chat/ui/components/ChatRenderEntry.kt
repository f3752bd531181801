/*
 * Lists the chat row kinds: a message group, one message, a date header by epoch day, and the
 * unread divider.
 */
package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.Message

sealed class ChatRenderEntry {
    data class Group(val groupId: String, val messages: List<Message>) : ChatRenderEntry()
    data class Single(val message: Message) : ChatRenderEntry()
    data class DateHeader(val epochDay: Long) : ChatRenderEntry()
    data object UnreadDivider : ChatRenderEntry()
}
