/*
 * Launches a coroutine in the view model scope that marks the room as clearing and asks the
 * repository to clear it. On success it empties the local message list, the selection and the
 * messageIds set, and turns hasMore off. On a failure result it only logs the error. The clearing
 * flag is reset after success, after a failure result, and after a thrown exception.
 */
package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Asks the repository to clear the room and reflects the outcome in the UI state. */
internal fun BaseChatDetailViewModel.clearRoomBody(forMe: Boolean) {
    viewModelScope.launch {
        try {
            // With no repository the coroutine exits before isClearingRoom is set, so the UI state
            // is left untouched.
            val repo = chatRepository ?: return@launch
            _uiState.value = _uiState.value.copy(isClearingRoom = true)
            val roomId = _uiState.value.roomId
            val serverResult = repo.clearRoom(roomId, forMe)
            if (serverResult.isSuccess) {
                logBase("i", "event=clear_room_requested room_id=$roomId for_me=$forMe")
                // messageIds is cleared together with the messages list so both stay empty after a
                // successful clear.
                messageIds.clear()
                _uiState.value = _uiState.value.copy(
                    messages = emptyList(),
                    hasMore = false,
                    selectedMessageIds = emptySet(),
                )
                logBase("i", "event=room_cleared room_id=$roomId")
            } else {
                val error = serverResult.exceptionOrNull()
                logBase("e", "event=clear_room_failed room_id=$roomId error=${error?.message}")
            }
            _uiState.value = _uiState.value.copy(isClearingRoom = false)
        } catch (e: Exception) {
            logBase("e", "event=clear_room_exception message=${e.message}")
            // Resets the flag here too, so an exception from clearRoom cannot leave the UI stuck
            // in the clearing state.
            _uiState.value = _uiState.value.copy(isClearingRoom = false)
        }
    }
}
