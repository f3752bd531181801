/*
 * Converts every chat entity in each emitted list to a ChatRoom, keeping the order; an empty list
 * is emitted as an empty list.
 */
package ru.selnenor.chat.core.repository

import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.model.ChatRoom

class RoomsFlowCollector(
    private val collector: FlowCollector<List<ChatRoom>>
) : FlowCollector<List<ChatEntity>> {
    override suspend fun emit(value: List<ChatEntity>) {
        collector.emit(value.map { it.toUiModel() })
    }
}
