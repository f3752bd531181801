/*
 * Downloads a message's media for inline preview and tracks it with the same per-message progress
 * and failure state as a normal download. It logs the start, resets progress to 0 and clears any
 * failed flag, then fetches the body through the chat repository. The body is written to a cache
 * file on the IO dispatcher, and that local path is registered as both the preview and the full
 * path. A receipt is sent afterwards, and its failure is ignored. The finally block clears
 * progress and removes the message from inlineImagePreviewLoads on every path.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.selnenor.chat.core.media.cacheChatMediaDownload
import ru.selnenor.chat.core.model.Message

internal suspend fun BaseChatDetailViewModel.ensureInlineMediaPreviewInternalTask(
    messageId: String,
    mediaType: String?,
    source: String,
    message: Message,
    ctx: Context,
) {
    // Важно:
    // inline-preview по сути тоже скачивает полноценный медиа-файл.
    // Поэтому он использует тот же download state (progress/failed), что и обычное скачивание.

    try {
        logBase(
            "iNow",
            "event=chat_media_download_start message_id=$messageId media_type=$mediaType source=$source"
        )
        // Progress is set and the old failed flag cleared before the request, so a retry starts
        // from a fresh state.
        setDownloadProgress(messageId, 0)
        clearDownloadFailed(messageId)

        val repository = chatRepository
        // With no repository the task ends without marking a failure; the finally block still runs
        // on this return.
        if (repository == null) {
            inlineImagePreviewLoads.remove(messageId)
            clearDownloadProgress(messageId)
            return
        }

        val result = repository.downloadMessageMedia(messageId)
        if (result.isFailure) {
            logBase(
                "w",
                "event=chat_media_download_failed message_id=$messageId error=${result.exceptionOrNull()?.message}"
            )
            // A failed Result is marked here and not rethrown, so the catch below does not mark it
            // a second time.
            markFailed(messageId)
            return
        }

        val responseBody = result.getOrThrow()

        // Здесь ключевой переход из "сетевого скачивания" в "самостоятельный файл".
        val cacheFile = withContext(Dispatchers.IO) {
            cacheChatMediaDownload(
                context = ctx,
                messageId = messageId,
                fileNameHint = message.mediaFileName ?: "voice.m4a",
                body = responseBody,
            )
        }

        // В памяти ViewModel мы кладем сразу локальный путь.
        registerLocalMediaCache(
            messageId = messageId,
            previewPath = cacheFile.absolutePath,
            fullPath = cacheFile.absolutePath,
            mediaKind = (message.mediaType ?: "video").lowercase(),
            mimeType = message.mediaMimeType,
            displayName = message.mediaFileName,
        )

        // Ошибка отправки квитанции не должна помечать скачивание как неудачное.
        runCatching { mediaReceiptSender?.markReceived(messageId) }
        logBase(
            "iNow",
            "event=chat_media_download_success message_id=$messageId file_size=${cacheFile.length()}"
        )
    } catch (err: Exception) {
        logBase(
            "e",
            "event=chat_media_download_exception message_id=$messageId type=${err.javaClass.simpleName} message=${err.message}"
        )
        markFailed(messageId)
    } finally {
        // This runs after success, failure, the early return and exceptions, so no message is left
        // showing progress or stays in inlineImagePreviewLoads.
        clearDownloadProgress(messageId)
        inlineImagePreviewLoads.remove(messageId)
    }
}
