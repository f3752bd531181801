/*
 * Maps each emitted list of stored messages to Message models, one per entry, then emits the
 * result.
 */
package ru.selnenor.chat.core.repository

import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.database.entity.MessageWithAttachments
import ru.selnenor.chat.core.model.Message

class MessagesFlowCollector(
    private val collector: FlowCollector<List<Message>>
) : FlowCollector<List<MessageWithAttachments>> {
    override suspend fun emit(value: List<MessageWithAttachments>) {
        // Only the first attachment is passed to toUiModel, or null when the entry has none.
        collector.emit(value.map { entry ->
            entry.message.toUiModel(entry.attachments.firstOrNull(), entry.reactions)
        })
    }
}
