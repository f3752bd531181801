/*
 * Commits an edit through the chat repository: on success it applies the edit locally, restores
 * the draft stashed before editing and leaves edit mode; on failure it only clears the in-progress
 * flag.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.Message

internal suspend fun BaseChatDetailViewModel.commitEditMessage(editing: Message, newContent: String) {
    _uiState.value = _uiState.value.copy(isEditingMessage = true)
    val id = _uiState.value.roomId
    val repo = chatRepository ?: return
    logBase("iNow", "event=chat_edit_start room_id=$id message_id=${editing.id} new_length=${newContent.length}")
    val result = repo.editMessage(id, editing.id, newContent)
    result
        .onSuccess { updated ->
            applyMessageEditedLocally(updated)
            // Restore the draft that was stashed when editing started
            val draftForEdit = draftStashedForEdit.orEmpty()
            // Clearing the stash keeps a later edit from restoring this draft again.
            draftStashedForEdit = null
            _uiState.value = _uiState.value.copy(
                messageText = draftForEdit,
                editingMessage = null,
                isEditingMessage = false,
            )
            logBase("iNow", "event=chat_edit_success message_id=${updated.id}")
        }
        .onFailure { error ->
            _uiState.value = _uiState.value.copy(isEditingMessage = false)
            logBase("e", "event=chat_edit_failed message_id=${editing.id} error=${error.message}")
        }
}
