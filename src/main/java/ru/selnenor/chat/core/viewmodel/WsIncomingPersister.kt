/*
 * Passes an incoming WebSocket message to the view model for persistence.
 */
package ru.selnenor.chat.core.viewmodel

import kotlin.jvm.internal.Ref
import ru.selnenor.chat.core.model.Message

internal class WsIncomingPersister(
    private val viewModel: BaseChatDetailViewModel,
    private val msg: Ref.ObjectRef<Message>,
) {
    suspend fun invokeSuspend() {
        // Reads the shared reference when run, so whatever message it holds then is persisted.
        viewModel.persistIncomingWsMessage(msg.element)
    }
}
