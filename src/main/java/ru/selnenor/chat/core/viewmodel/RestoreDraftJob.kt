package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.repository.ChatRepository

/**
 * Restores a saved draft when the chat opens.
 *
 * The fetched draft is placed into the field only if the field is empty and the user is
 * not editing a message.
 */
internal class RestoreDraftJob(
    private val repo: ChatRepository,
    private val model: BaseChatDetailViewModel,
) {
    suspend fun run() {
        // A null draft ends the job with lastPersistedDraft and the field left unchanged.
        val text = repo.getDraft(model.roomId) ?: return
        // Remember the fetched draft as already saved, so it is not written back unchanged.
        model.lastPersistedDraft = text
        // The field could have changed while the draft was arriving; a late draft must not
        // overwrite the currently typed message.
        if (model._uiState.value.messageText.isEmpty() && model._uiState.value.editingMessage == null) {
            model._uiState.value = model._uiState.value.copy(messageText = text)
            // Only the draft length is logged, never its text.
            model.logBase("iNow", "event=chat_draft_restored room_id=${model.roomId} len=${text.length}")
        }
    }
}
