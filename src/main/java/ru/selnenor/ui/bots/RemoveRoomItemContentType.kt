/*
 * Adapts a per-room content-type function into an index-based one by reading the room at the given
 * index.
 */
package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.ChatRoom

private class RemoveRoomItemContentType(
    private val contentType: (ChatRoom) -> Any?,
    private val items: List<ChatRoom>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
