package ru.selnenor.chat.core.viewmodel

/**
 * Awaits both deferreds and deletes any preview and file produced, ignoring failures.
 */
internal suspend fun cleanupComposerEntry(entry: BaseChatDetailViewModel.ComposerEntry) {
    runCatching { entry.previewDeferred.await() }.getOrNull()?.delete()
    runCatching { entry.fileDeferred.await() }.getOrNull()?.delete()
}
