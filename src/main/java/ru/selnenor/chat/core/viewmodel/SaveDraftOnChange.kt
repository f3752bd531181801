package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.delay
import ru.selnenor.chat.core.repository.ChatRepository

/**
 * Saves the draft on typing with a debounce. Skips saving while a message is being edited
 * and when the text equals the last saved draft.
 */
internal class SaveDraftOnChange(
private val model: BaseChatDetailViewModel,
private val repo: ChatRepository,
) {
    suspend operator fun invoke(text: String) {
        // The observer uses collectLatest, so newer text arriving within these 400 ms cancels this
        // call. Only text that stays unchanged that long is saved.
        delay(400L)
        if (model._uiState.value.editingMessage != null) return
        // Nothing to write if the text matches what was last saved or restored.
        if (text == model.lastPersistedDraft) return
        model.lastPersistedDraft = text
        repo.saveDraft(model.roomId, text)
    }
}
