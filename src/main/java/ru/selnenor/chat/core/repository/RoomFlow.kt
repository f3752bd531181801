/*
 * Wraps a flow of nullable chat entities so collectors get a nullable ChatRoom, converted on each
 * emission by RoomFlowCollector.
 */
package ru.selnenor.chat.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.model.ChatRoom

class RoomFlow(
    private val flow: Flow<ChatEntity?>
) : Flow<ChatRoom?> {
    override suspend fun collect(collector: FlowCollector<ChatRoom?>) {
        flow.collect(RoomFlowCollector(collector))
    }
}
