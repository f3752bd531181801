/*
 * Wraps a flow of messages with attachments so collectors get lists of Message models, converted
 * on each emission by MessagesFlowCollector.
 */
package ru.selnenor.chat.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.database.entity.MessageWithAttachments
import ru.selnenor.chat.core.model.Message

class MessagesFlow(
    private val flow: Flow<List<MessageWithAttachments>>
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        flow.collect(MessagesFlowCollector(collector))
    }
}
