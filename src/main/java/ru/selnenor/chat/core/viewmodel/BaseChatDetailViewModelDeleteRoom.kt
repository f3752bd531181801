/*
 * Deletes the current chat room through the repository and shows a busy flag in the UI state while
 * it runs. On success the tracked message ids and the message list are emptied and leftRoom is
 * raised. A failed result or a thrown exception only writes a log entry.
 */
package ru.selnenor.chat.core.viewmodel

internal suspend fun BaseChatDetailViewModel.deleteRoomBody(wipeMine: Boolean) {
    try {
        // A missing repository returns before the busy flag is raised, so the state stays
        // unchanged.
        val repository = chatRepository ?: return
        _uiState.value = _uiState.value.copy(
            isDeletingRoom = true,
        )
        val roomId = _uiState.value.roomId
        val result = repository.deleteRoom(roomId, wipeMine = wipeMine)
        if (result.isSuccess) {
            messageIds.clear()
            _uiState.value = _uiState.value.copy(
                messages = emptyList(),
                hasMore = false,
                selectedMessageIds = emptySet(),
                leftRoom = true,
            )
            logBase("i", "event=room_deleted room_id=$roomId wipe_mine=$wipeMine")
        } else {
            val e = result.exceptionOrNull()
            logBase("e", "event=delete_room_failed room_id=$roomId error=${e?.message}")
        }
        // This line is reached on both success and failure, so the busy flag is lowered on either
        // path.
        _uiState.value = _uiState.value.copy(
            isDeletingRoom = false,
        )
    } catch (e: Exception) {
        logBase("e", "event=delete_room_exception message=${e.message}")
        _uiState.value = _uiState.value.copy(
            isDeletingRoom = false,
        )
    }
}
