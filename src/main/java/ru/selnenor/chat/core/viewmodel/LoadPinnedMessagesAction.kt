/*
 * Fetches pinned messages for the room id in the given state snapshot and writes them into the
 * shared UI state. A failure only logs a warning and keeps the previous pinned list.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.update

/** Pinned banner load, body of `BaseChatDetailViewModel.loadPinnedMessages`. */
internal class LoadPinnedMessagesAction(
    private val viewModel: BaseChatDetailViewModel,
    private val state: BaseChatDetailUiState,
) {
    suspend operator fun invoke() {
        // Without a repository the method returns silently.
        val repo = viewModel.chatRepository ?: return
        val result = repo.getPinnedMessages(state.roomId)
        result.onSuccess { pinned ->
            viewModel._uiState.update { it.copy(pinnedMessages = pinned) }
            viewModel.logBase("i", "event=chat_pinned_messages_loaded count=${pinned.size}")
        }.onFailure { err ->
            viewModel.logBase("w", "event=chat_pinned_messages_load_failed err=${err.message}")
        }
    }
}
