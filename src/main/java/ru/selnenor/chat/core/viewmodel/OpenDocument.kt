/*
 * Downloads a message's document through the repository, writes it to a local cache file on the IO
 * dispatcher while reporting progress, and registers that file as the message's local media. A
 * download failure or a thrown exception marks the message failed once and clears
 * pendingDocumentOpenId. A successful download leaves pendingDocumentOpenId unchanged. Whatever
 * the outcome, the progress entry and the inline preview load entry are removed at the end.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.chat.core.media.cacheChatMediaDownload
import ru.selnenor.chat.core.model.Message

internal suspend fun BaseChatDetailViewModel.openDocumentTask(messageId: String, message: Message, ctx: Context) {
    // Set once the message has been marked failed, so the exception path doesn't mark it twice.
    var failureMarked = false
    try {
        logBase(
            level = "iNow",
            message = "event=chat_document_download_start message_id=${messageId}"
        )
        // Progress restarts at zero and any earlier failure flag is cleared, so a retry begins
        // from a clean state.
        setDownloadProgress(messageId, 0)
        clearDownloadFailed(messageId)
        // With no repository, the pending open is dropped without marking the message failed.
        val repository = chatRepository ?: run {
            _uiState.value = _uiState.value.copy(pendingDocumentOpenId = null)
            return
        }
        val response = repository.downloadMessageMedia(messageId)
        // On success the same cached path is registered as both preview and full file, and errors
        // from sending the receipt are ignored.
        response.fold(
            onSuccess = { responseBody ->
                val localFile = withContext(Dispatchers.IO) {
                    cacheChatMediaDownload(
                        context = ctx,
                        messageId = messageId,
                        fileNameHint = message.mediaFileName,
                        body = responseBody,
                        onProgress = { progress -> setDownloadProgress(messageId, progress) },
                    )
                }
                registerLocalMediaCache(
                    messageId = messageId,
                    previewPath = localFile.absolutePath,
                    fullPath = localFile.absolutePath,
                    mediaKind = "file",
                    mimeType = message.mediaMimeType,
                    displayName = message.mediaFileName,
                )
                runCatching { mediaReceiptSender?.markReceived(messageId) }
                logBase(
                    level = "iNow",
                    message = "event=chat_document_download_success message_id=${messageId} file_size=${localFile.length()}"
                )
            },
            onFailure = { error ->
                logBase(
                    level = "w",
                    message = "event=chat_document_download_failed message_id=${messageId} error=${error.message}"
                )
                markFailed(messageId)
                failureMarked = true
                _uiState.value = _uiState.value.copy(pendingDocumentOpenId = null)
            },
        )
    } catch (error: Exception) {
        // Exceptions from the download, caching or registration land here, and failureMarked stops
        // the message being marked failed twice.
        logBase(
            level = "e",
            message = "event=chat_document_download_exception message_id=${messageId} type=${error::class.java.simpleName} message=${error.message}"
        )
        if (!failureMarked) {
            markFailed(messageId)
        }
        _uiState.value = _uiState.value.copy(pendingDocumentOpenId = null)
    } finally {
        // This also runs after the early return, so no progress or preview-load entry is left
        // behind.
        clearDownloadProgress(messageId)
        inlineImagePreviewLoads.remove(messageId)
    }
}
