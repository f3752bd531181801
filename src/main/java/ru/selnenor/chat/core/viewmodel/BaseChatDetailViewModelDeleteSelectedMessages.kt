/*
 * Deletes the messages selected in the passed state snapshot, optionally for all participants. The
 * delete dialog is closed on success, failure and exception alike. Only a success clears the
 * selection.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.DeleteMessagesResponse

private suspend fun BaseChatDetailViewModel.deleteSelectedMessages(
    current: BaseChatDetailUiState,
    deleteForAll: Boolean,
) {
    try {
        val roomId = current.roomId
        val repository = chatRepository ?: return
        val ids = current.selectedMessageIds.toList()
        val result = repository.deleteMessages(roomId, ids, deleteForAll)
        if (result.isSuccess) {
            val response: DeleteMessagesResponse = result.getOrNull()!!
            // Removal uses the ids the response returns, not the ids that were sent.
            applyDeletedMessageIds(response.messageIds)
            _uiState.value = _uiState.value.copy(
                selectedMessageIds = emptySet(),
                showDeleteDialog = false,
            )
            // The count is the number of ids requested. If three were selected and the response
            // lists two, the log still says count=3.
            logBase("i", "event=messages_deleted count=${current.selectedMessageIds.size} delete_for_all=$deleteForAll")
        } else {
            _uiState.value = _uiState.value.copy(
                showDeleteDialog = false,
            )
            logBase("e", "event=delete_messages_error count=${current.selectedMessageIds.size} error=${result.exceptionOrNull()?.message}")
        }
    } catch (e: Exception) {
        logBase("e", "event=delete_messages_exception message=${e.message}")
        _uiState.value = _uiState.value.copy(
            showDeleteDialog = false,
        )
    }
}
