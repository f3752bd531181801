package ru.selnenor.chat.core.viewmodel

/**
 * Finishes a staged composer item in the background: once its preview is ready the item shows
 * it, and if its file cannot be copied the item leaves the composer with a notice. An item the
 * user removed meanwhile is left alone.
 */
internal suspend fun attachComposerEntry(
    entry: BaseChatDetailViewModel.ComposerEntry,
    model: BaseChatDetailViewModel,
    localId: String,
) {
    val preview = runCatching { entry.previewDeferred.await() }.getOrNull()
    if (preview != null) {
        model._uiState.value = model._uiState.value.copy(
            attachmentComposerItems = model._uiState.value.attachmentComposerItems.map { item ->
                if (item.localId == localId) item.copy(previewPath = preview.absolutePath) else item
            },
        )
    }
    val fileReady = runCatching { entry.fileDeferred.await() }.isSuccess
    if (!fileReady && model._uiState.value.attachmentComposerItems.any { it.localId == localId }) {
        model.logBase("w", "event=chat_attachment_composer_item_failed local_id=$localId")
        model.removeAttachmentComposerItem(localId)
        model._uiState.value = model._uiState.value.copy(attachmentError = ChatDetailNotice.FilePrepareFailed)
    }
}
