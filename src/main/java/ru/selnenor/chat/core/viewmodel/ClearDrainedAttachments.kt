/*
 * Deletes the preview and cached files of drained composer entries after each deferred finishes.
 */
package ru.selnenor.chat.core.viewmodel

internal suspend fun clearComposerEntries(drainedAttachments: List<BaseChatDetailViewModel.ComposerEntry>) {
    drainedAttachments.forEach { entry ->
        runCatching { entry.previewDeferred.await() }.getOrNull()?.delete()
        runCatching { entry.fileDeferred.await() }.getOrNull()?.delete()
    }
}
