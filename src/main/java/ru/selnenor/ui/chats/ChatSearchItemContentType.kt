/*
 * Maps a lazy-list index to a content type by applying the given function to the room at that
 * index.
 */
package ru.selnenor.ui.chats

import ru.selnenor.chat.core.model.ChatRoom

internal class ChatSearchItemContentType(
    private val contentType: (ChatRoom) -> Any?,
    private val items: List<ChatRoom>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
