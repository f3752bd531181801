/*
 * Wraps a flow of chat entity lists so collectors get ChatRoom lists, with RoomsFlowCollector
 * converting each emission.
 */
package ru.selnenor.chat.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.model.ChatRoom

class RoomsFlow(
    private val flow: Flow<List<ChatEntity>>
) : Flow<List<ChatRoom>> {
    override suspend fun collect(collector: FlowCollector<List<ChatRoom>>) {
        flow.collect(RoomsFlowCollector(collector))
    }
}
