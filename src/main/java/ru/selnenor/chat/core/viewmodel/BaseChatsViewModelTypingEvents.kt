package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.sync.ChatSyncManager

// WS-typing events: показываем имя печатающего пользователя в списке чатов.
internal suspend fun BaseChatsViewModel.collectTypingEvents(syncManager: ChatSyncManager) {
    syncManager.typingEvents.collect { event ->
        // Ignore self typing
        if (event.userId == _uiState.value.currentUserId) return@collect
        // Find room: typing event приносит только roomId, комнату ищем в current state.
        val currentRooms = _uiState.value.rooms
        val idx = currentRooms.indexOfFirst { it.id == event.roomId }
        // Typing for a room not in the loaded list is dropped, not kept for later.
        if (idx < 0) return@collect
        // Отменяем отложенную очистку имени печатающего для этой комнаты: новое событие
        // продлевает срок показа.
        applyRoomTypingUpdate(event.roomId, event.userId)
    }
}
