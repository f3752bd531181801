package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.ChatRoom

private class RemoveRoomItemKey(
    private val key: (ChatRoom) -> Any,
    private val items: List<ChatRoom>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
