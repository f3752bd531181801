/*
 * Sends a room's allowed reaction emoji to the repository, or resets them when the list is null,
 * then logs success or failure without touching UI state.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.repository.ChatRepository

/**
 * Обновить разрешённые эмодзи реакций комнаты.
 * allowed == null → сброс.
 */
internal suspend fun BaseChatDetailViewModel.updateRoomAllowedReactions(
    allowed: List<String>?,
    repo: ChatRepository,
    roomId: String,
) {
    val result = if (allowed == null) {
        repo.resetRoomAllowedReactions(roomId)
    } else {
        repo.updateRoomAllowedReactions(roomId, allowed)
    }
    result
        .onSuccess {
            // On reset the log shows reset=true and count=-1; a three-emoji list logs reset=false
            // and count=3.
            logBase(
                "iNow",
                "event=room_allowed_reactions_updated room_id=$roomId reset=${allowed == null} count=${allowed?.size ?: -1}",
            )
        }
        .onFailure { e ->
            logBase("e", "event=room_allowed_reactions_update_failed room_id=$roomId error=${e.message}")
        }
}
