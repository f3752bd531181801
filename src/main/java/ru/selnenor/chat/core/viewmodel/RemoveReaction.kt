/*
 * Removes an emoji reaction through the chat repository and logs the outcome. Without a room id or
 * repository it returns without logging.
 */
package ru.selnenor.chat.core.viewmodel

/**
 * Удалить реакцию.
 */
internal suspend fun BaseChatDetailViewModel.removeReaction(messageId: String, emoji: String) {
    try {
        val roomId = _uiState.value.roomId ?: return
        val repo = chatRepository ?: return
        val result = repo.removeReaction(roomId, messageId, emoji)

        if (result.isSuccess) {
            logBase("i", "event=reaction_removed message_id=$messageId emoji=$emoji")
        }
        // A failed Result is logged here; exceptions thrown by the call are caught below.
        result.onFailure { err ->
            logBase("e", "event=reaction_remove_failed message_id=$messageId emoji=$emoji error=${err.message}")
        }
    } catch (e: Exception) {
        logBase("e", "event=reaction_remove_exception message=${e.message}")
    }
}
