package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.WSReactionPayload

/**
 * Persists a reaction received over the WebSocket.
 */
internal suspend fun BaseChatDetailViewModel.applyReactionUpdate(payload: WSReactionPayload) {
    // Any exception from persistWsReaction reaches the caller; nothing here catches it.
    persistWsReaction(payload)
}
