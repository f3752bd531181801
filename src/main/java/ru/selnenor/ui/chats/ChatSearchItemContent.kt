/*
 * Renders one search-result row per lazy-list index: the room at that index goes to ChatRoomRow
 * together with the colors, the user id and the query state that every row shares.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.ui.theme.ChatListColors

internal class ChatSearchItemContent(
    private val items: List<ChatRoom>,
    private val colors: ChatListColors,
    private val currentUserId: String,
    private val onOpenChat: (String) -> Unit,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val room = items[index]
        ChatRoomRow(
            room = room,
            colors = colors,
            currentUserId = currentUserId,
            onOpenChat = { onOpenChat(it.id) },
            query = query,
        )
    }
}
