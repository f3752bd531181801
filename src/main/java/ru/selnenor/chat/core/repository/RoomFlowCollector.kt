/*
 * Converts each emitted chat entity to a ChatRoom; a null entity is passed on as null without
 * calling toUiModel.
 */
package ru.selnenor.chat.core.repository

import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.model.ChatRoom

class RoomFlowCollector(
    private val collector: FlowCollector<ChatRoom?>
) : FlowCollector<ChatEntity?> {
    override suspend fun emit(value: ChatEntity?) {
        collector.emit(value?.toUiModel())
    }
}
