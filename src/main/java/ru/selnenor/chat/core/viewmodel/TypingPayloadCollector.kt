/*
 * Passes each typing payload's room and user id to the view model's typing update, ignoring
 * payloads where either id is blank.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.model.WSTypingPayload

/**
 * Collector для typing payloads.
 */
internal class TypingPayloadCollector(
    private val viewModel: BaseChatsViewModel,
) : FlowCollector<WSTypingPayload> {
    override suspend fun emit(payload: WSTypingPayload) {
        if (payload.roomId.isBlank() || payload.userId.isBlank()) return
        viewModel.applyRoomTypingUpdate(payload.roomId, payload.userId)
    }
}
