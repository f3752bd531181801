/*
 * Adapts a flow of draft entity lists into a flow of maps from chat id to text.
 */
package ru.selnenor.chat.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.database.entity.ChatDraftEntity

class DraftsFlow(
    private val flow: Flow<List<ChatDraftEntity>>
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // Each call to collect subscribes to the upstream flow again, through a new
        // DraftsFlowCollector.
        flow.collect(DraftsFlowCollector(collector))
    }
}
