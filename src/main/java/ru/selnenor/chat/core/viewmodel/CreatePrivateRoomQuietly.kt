/*
 * Requests or creates a private room with the target user and discards the outcome.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.repository.ChatRepository

internal suspend fun createPrivateRoomQuietly(
    repository: ChatRepository,
    targetUserId: String,
) {
    // Any failure is swallowed, so callers get no signal either way.
    runCatching {
        repository.getOrCreatePrivateRoom(targetUserId)
    }
}
