package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.repository.ChatRepository

internal suspend fun BaseChatDetailViewModel.subscribeToRoomMessagesSuspend(repo: ChatRepository) {
    // It only prunes stale pending messages for roomId, and any failure is ignored.
    runCatching { repo.pruneStalePendingMessages(roomId) }
}
