package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import ru.selnenor.chat.core.repository.ChatRepository

/**
 * Observes [BaseChatDetailViewModel._uiState]'s messageText changes, with equal values deduplicated
 * and the initial value skipped.
 */
internal class DraftObserver(
	private val model: BaseChatDetailViewModel,
	private val repo: ChatRepository,
) {
	suspend fun run() {
		val saver = SaveDraftOnChange(model, repo)
		// drop(1) skips the text present when observing starts, so opening the chat saves nothing.
		// distinctUntilChanged ignores state changes that leave the text the same.
		MessageTextFlow(model._uiState).distinctUntilChanged().drop(1).collectLatest(saver::invoke)
	}
}
