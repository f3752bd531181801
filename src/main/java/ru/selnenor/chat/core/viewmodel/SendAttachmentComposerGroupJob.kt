/*
 * Waits for a composer entry's preview file. It then sets that file's path on the pending
 * attachment whose localId equals pendingLocalId.
 */
package ru.selnenor.chat.core.viewmodel

private class SendAttachmentComposerGroupJob(
 private val entry: BaseChatDetailViewModel.ComposerEntry,
 private val viewModel: BaseChatDetailViewModel,
 private val pendingLocalId: String?) {
  suspend operator fun invoke() {
    // If the preview fails or comes back null, the job ends here and leaves pending attachments
    // unchanged.
    val preview = try {
      entry.previewDeferred.await()
    } catch (e: Exception) {
      null
    } ?: return
    // The list is read after the await, so changes made while the preview was being built are
    // kept.
    val current = viewModel._uiState.value.pendingAttachments
    val merged = current.map { att ->
      if (att.localId == pendingLocalId) att.copy(previewPath = preview.absolutePath) else att
    }
    viewModel._uiState.value = viewModel._uiState.value.copy(pendingAttachments = merged)
  }
}
