/*
 * Forwards each incoming chat-detail UI state to a string collector as only its currentUserId, one
 * value per state.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class CurrentUserIdMapCollector<T>(
    private val collector: FlowCollector<String>,
) : FlowCollector<BaseChatDetailUiState> {
    override suspend fun emit(it: BaseChatDetailUiState) {
        collector.emit(it.currentUserId)
    }
}
