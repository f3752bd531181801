package ru.selnenor.ui.chats

import androidx.compose.runtime.State
import ru.selnenor.chat.core.viewmodel.BaseChatsUiState
import ru.selnenor.chat.ui.util.getChatTitle

/**
 * Opens the "saved messages" room. It is looked up among all rooms, not the folder-filtered ones,
 * so a folder that hides it does not matter. When the room has not arrived yet this only reloads
 * the list, and a later tap opens it.
 */
internal fun openSavedMessages(
    viewModel: ChatsViewModel,
    savedTitle: String,
    chatFallbackTitle: String,
    uiState: State<BaseChatsUiState>,
    onNavigate: (roomId: String, title: String, openId: String) -> Unit,
) {
    val state = uiState.value
    val savedRoom = state.rooms.firstOrNull { it.type == "saved" }
    if (savedRoom == null) {
        viewModel.loadData()
        return
    }
    viewModel.markAsRead(savedRoom.id)
    openChat(
        viewModel = viewModel,
        onNavigateToChat = onNavigate,
        roomId = savedRoom.id,
        title = getChatTitle(savedRoom, state.currentUserId, savedTitle, chatFallbackTitle),
    )
}
