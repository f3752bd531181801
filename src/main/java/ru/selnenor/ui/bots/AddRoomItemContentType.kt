/*
 * Adapts a per-room content-type function into the index-based form a lazy list takes, by reading
 * the room at that index.
 */
package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.ChatRoom

private class AddRoomItemContentType(
    private val contentType: (ChatRoom) -> Any?,
    private val items: List<ChatRoom>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
