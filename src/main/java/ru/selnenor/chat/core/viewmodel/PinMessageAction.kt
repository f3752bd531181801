/*
 * Pins a message via the repository, then puts it first in the pinned list on success or sets a
 * PinFailed notice on failure; does nothing without a repository.
 */
package ru.selnenor.chat.core.viewmodel

internal suspend fun BaseChatDetailViewModel.pinMessageBody(messageId: String) {
    val repo = chatRepository ?: return
    repo.pinMessage(messageId)
        .onSuccess { pinned ->
            val pinned2 = _uiState.value.pinnedMessages.filterNot { it.messageId == pinned.messageId }
            _uiState.value = _uiState.value.copy(pinnedMessages = listOf(pinned) + pinned2)
            logBase("iNow", "event=chat_pin_message_ok message_id=${pinned.messageId}")
        }
        .onFailure { error ->
            _uiState.value = _uiState.value.copy(error = ChatDetailNotice.PinFailed)
            logBase("w", "event=chat_pin_message_failed message_id=$messageId err=${error.message}")
        }
}
