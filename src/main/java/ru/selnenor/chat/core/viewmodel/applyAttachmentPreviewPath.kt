/*
 * Awaits a composer entry's preview file and, when one arrives, writes its absolute path onto the
 * pending attachment with the matching local id in the UI state.
 */
package ru.selnenor.chat.core.viewmodel

internal suspend fun BaseChatDetailViewModel.applyAttachmentPreviewPath(
    entry: BaseChatDetailViewModel.ComposerEntry,
    pendingLocalId: String,
) {
    val previewFile = try {
        entry.previewDeferred.await()
    } catch (e: Exception) {
        null
    }
    if (previewFile == null) return
    val updated = _uiState.value.pendingAttachments.map { item ->
        if (item.localId == pendingLocalId) {
            item.copy(previewPath = previewFile.absolutePath)
        } else {
            item
        }
    }
    _uiState.value = _uiState.value.copy(pendingAttachments = updated)
}
