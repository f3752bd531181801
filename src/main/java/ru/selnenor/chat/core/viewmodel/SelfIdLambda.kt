package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.first

// Resolves the current user id: the first non-blank currentUserId of the UI state.
internal suspend fun BaseChatDetailViewModel.getSelfId(): String =
    RoomMessageFilterFlow(CurrentUserIdMapFlow(_uiState)).first()
