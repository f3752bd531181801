/*
 * Turns each emitted draft list into a map from chat id to text and passes it on.
 */
package ru.selnenor.chat.core.repository

import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.database.entity.ChatDraftEntity

class DraftsFlowCollector(
    private val collector: FlowCollector<Map<String, String>>
) : FlowCollector<List<ChatDraftEntity>> {
    override suspend fun emit(value: List<ChatDraftEntity>) {
        // If two drafts share a chat id, the later one's text wins.
        val map = value.associate { it.chatId to it.text }
        collector.emit(map)
    }
}
