/*
 * Groups messages by their id for Grouping operations such as eachCount, so messages that share an
 * id land in one group.
 */
package ru.selnenor.chat.ui.components

import kotlin.collections.Grouping
import ru.selnenor.chat.core.model.Message

private class MessageIdGrouping(
    private val source: Iterable<Message>,
) : Grouping<Message, String> {
    override fun sourceIterator(): Iterator<Message> = source.iterator()
    override fun keyOf(element: Message): String = element.id
}
