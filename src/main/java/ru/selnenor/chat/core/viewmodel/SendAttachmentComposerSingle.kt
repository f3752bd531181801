/*
 * Sends one composed attachment to a room while showing it as a pending item in the UI state. A
 * random UUID becomes both the upload id and, prefixed, the local id that ties progress updates
 * and removal to the pending entry. The flow appends that entry, waits for the file, preview and
 * blur hash deferreds on the composer entry, reads media dimensions, then calls the repository
 * upload. Afterwards the pending entry is removed and the returned message is appended unless its
 * id is already in messageIds. On failure an error notice is set and the prepared files are
 * deleted.
 */
package ru.selnenor.chat.core.viewmodel

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selnenor.chat.core.model.PendingChatAttachment

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun BaseChatDetailViewModel.sendAttachmentComposerSingleFlow(
    entry: BaseChatDetailViewModel.ComposerEntry,
    caption: String,
    roomId: String,
    silent: Boolean,
) {
    val clientMessageId = UUID.randomUUID().toString()
    val localId = "pending-$clientMessageId"

    // Превью берём сразу только если оно уже готово
    val preparedPreview = entry.previewDeferred.takeIf { it.isCompleted }
        ?.runCatching { getCompleted() }
        ?.getOrNull()?.absolutePath

    // Arguments are positional, so their order must match the constructor; the preview path is
    // null here whenever the preview was not ready yet.
    val pending = PendingChatAttachment(
        localId,
        entry.metadata.mediaType,
        preparedPreview,
        entry.metadata.displayName,
        entry.metadata.fileSize,
        caption,
    )
    // Appending keeps other pending attachments visible, and clearing attachmentError hides any
    // notice left from an earlier attempt.
    _uiState.value = _uiState.value.copy(
        pendingAttachments = _uiState.value.pendingAttachments + pending,
        attachmentError = null,
        isSending = true,
    )

    // Превью ещё не готово — запускаем фоновую задачу для pending-элемента
    // как дочернюю корутину текущей.
    if (preparedPreview == null) {
        // The local id lets applyAttachmentPreviewPath find and update this pending entry once the
        // preview finishes.
        CoroutineScope(currentCoroutineContext()).launch { applyAttachmentPreviewPath(entry, localId) }
    }

    // Without a prepared file there is nothing to upload, so the pending entry is dropped,
    // isSending is reset and the flow returns before the repository is called.
    val file = try {
        entry.fileDeferred.await()
    } catch (error: Exception) {
        _uiState.value = _uiState.value.copy(
            pendingAttachments = _uiState.value.pendingAttachments.filter { it.localId != localId },
            attachmentError = ChatDetailNotice.FilePrepareFailed,
            isSending = false,
        )
        logBase(
            level = "e",
            message = "event=chat_attachment_composer_cache_failed type=${error::class.java.simpleName} message=${error.message}",
        )
        return
    }
    // Preview and blur hash are optional; any failure turns into null and the upload still
    // proceeds.
    val previewFile = try {
        entry.previewDeferred.await()
    } catch (e: Exception) {
        null
    }
    val blurHash = try {
        entry.blurHashDeferred.await()
    } catch (e: Exception) {
        null
    }
    // Dimensions are read on the IO dispatcher; when appContext is null, width and height are sent
    // as null.
    val dimensions = appContext?.let { ctx ->
        withContext(Dispatchers.IO) {
            readDimensions(ctx, entry)
        }
    }
    val result = chatRepository!!.sendAttachment(
        roomId = roomId,
        caption = caption,
        file = file,
        mimeType = entry.metadata.mimeType,
        mediaType = entry.metadata.mediaType,
        uploadId = clientMessageId,
        onProgress = { progress ->
            setUploadProgress(localId, progress)
        },
        silent = silent,
        originalFileName = entry.metadata.displayName,
        blurHash = blurHash,
        mediaWidth = dimensions?.first,
        mediaHeight = dimensions?.second,
    )
    // Убираем pending-элемент после отправки.
    clearUploadProgress(localId)
    // The filter runs on the state after the upload, so pending entries added meanwhile are kept
    // and only this one is removed.
    val remainingPending = _uiState.value.pendingAttachments.filter { it.localId != localId }

    result
        .onSuccess { message ->
            if (messageIds.contains(message.id)) {
                _uiState.value = _uiState.value.copy(
                    pendingAttachments = remainingPending,
                )
            } else {
                messageIds.add(message.id)
                _uiState.value = _uiState.value.copy(
                    messages = _uiState.value.messages + message,
                    pendingAttachments = remainingPending,
                )
            }
            // Without a separate preview file, the full file path also serves as the preview path.
            registerLocalMediaCache(
                messageId = message.id,
                previewPath = previewFile?.absolutePath ?: file.absolutePath,
                fullPath = file.absolutePath,
                mediaKind = entry.metadata.mediaType,
                mimeType = entry.metadata.mimeType,
                displayName = entry.metadata.displayName,
            )
            logBase(
                level = "iNow",
                message = "event=chat_attachment_composer_item_sent message_id=${message.id} index=0 silent=$silent",
            )
        }
        .onFailure { error ->
            _uiState.value = _uiState.value.copy(
                pendingAttachments = remainingPending,
                attachmentError = ChatDetailNotice.FileSendFailed,
            )
            // Удаляем подготовленные файлы; превью — только если это отдельный файл
            runCatching {
                file.delete()
                // The preview is deleted only when it is a different file, and runCatching keeps a
                // delete failure from skipping the log below.
                previewFile?.takeIf { it.absolutePath != file.absolutePath }?.delete()
            }
            logBase(
                level = "e",
                message = "event=chat_attachment_composer_item_failed_send index=0 type=${error::class.java.simpleName} message=${error.message}",
            )
        }
    // This runs after either result branch, so the sending flag ends up cleared whether the upload
    // succeeded or failed.
    _uiState.value = _uiState.value.copy(isSending = false)
    logBase("iNow", "event=chat_attachment_composer_send_complete room_id=$roomId")
}
