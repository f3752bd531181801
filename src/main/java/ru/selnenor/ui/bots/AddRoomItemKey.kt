/*
 * Turns a per-room key function into an index-based one by looking up the room at the given index.
 */
package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.ChatRoom

private class AddRoomItemKey(
    private val key: (ChatRoom) -> Any,
    private val items: List<ChatRoom>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
