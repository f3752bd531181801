/*
 * Removes the room avatar optimistically: the URL is cleared in the UI state before the repository
 * call. On a failed result, the prev value passed in is put back with an AvatarDeleteFailed
 * notice. Exceptions are not caught here.
 */
package ru.selnenor.chat.core.viewmodel

private suspend fun BaseChatDetailViewModel.deleteRoomAvatar(
    state: BaseChatDetailUiState,
    prev: String?,
) {
    val repository = chatRepository ?: return
    _uiState.value = _uiState.value.copy(roomAvatarUrl = null)
    val result = repository.deleteRoomAvatar(state.roomId)
    if (result.isFailure) {
        // Restore the previous avatar and report the failure
        _uiState.value = _uiState.value.copy(roomAvatarUrl = prev, error = ChatDetailNotice.AvatarDeleteFailed)
    } else {
        logBase("iNow", "event=chat_room_avatar_deleted room_id=${state.roomId}")
    }
}
