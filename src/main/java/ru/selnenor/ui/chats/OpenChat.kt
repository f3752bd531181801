package ru.selnenor.ui.chats

import java.util.UUID

/**
 * Opens a chat from the chat list with a fresh open id. The first eight hex characters of a random
 * UUID go both to the log line and to navigation, so the two can be matched.
 */
internal fun openChat(
    viewModel: ChatsViewModel,
    onNavigateToChat: (roomId: String, title: String, openId: String) -> Unit,
    roomId: String,
    title: String,
) {
    val openId = UUID.randomUUID().toString().take(8)
    viewModel.logChatOpenClicked(roomId = roomId, openId = openId)
    onNavigateToChat(roomId, title, openId)
}
