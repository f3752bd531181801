package ru.selnenor.chat.core.viewmodel

/**
 * Перезагружает список участников и логирует запрос на исключение участника.
 */
internal fun BaseChatDetailViewModel.removeMember(userId: String) {
    try {
        val roomId = _uiState.value.roomId
        // Exceptions from loadMembers are logged, not rethrown, and the request line is then
        // skipped.
        loadMembers()
        logBase("i", "event=member_remove_requested room_id=$roomId user_id=$userId")
    } catch (e: Exception) {
        logBase("e", "event=remove_member_exception message=${e.message}")
    }
}
