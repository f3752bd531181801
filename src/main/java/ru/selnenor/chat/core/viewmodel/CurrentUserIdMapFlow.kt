/*
 * Maps an upstream flow of chat-detail UI states to their currentUserId strings; nothing runs
 * until collect subscribes upstream through the mapping collector.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrentUserIdMapFlow(
    private val upstream: Flow<BaseChatDetailUiState>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CurrentUserIdMapCollector<String>(collector))
    }
}
