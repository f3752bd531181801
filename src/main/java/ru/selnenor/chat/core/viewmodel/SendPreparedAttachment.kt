/*
 * Sends an already prepared media file as a chat message and mirrors the upload in the UI state.
 * The composer draft is cleared, a pending entry keyed by a fresh UUID is added, and repository
 * progress updates that entry. On success the returned message is appended once, the reply target
 * is cleared and the local files are registered as its media cache. On failure the media returns
 * to the draft under draftLocalId with an error notice.
 */
package ru.selnenor.chat.core.viewmodel

import java.util.UUID

import ru.selnenor.chat.core.media.PreparedChatMedia
import ru.selnenor.chat.core.media.toPendingAttachment
import ru.selnenor.chat.core.model.ReplyInfo

internal suspend fun BaseChatDetailViewModel.sendPreparedAttachmentFlow(
    prepared: PreparedChatMedia,
    caption: String,
    roomId: String,
    silent: Boolean,
    draftLocalId: String,
) {
    preparedAttachmentDraft = null
    _uiState.value = _uiState.value.copy(attachmentDraft = null)
    _uiState.value = _uiState.value.copy(attachmentError = null, isUploadingAttachment = true)
    // The same UUID is the repository uploadId and part of the pending localId, so progress and
    // removal touch only this entry.
    val uploadId = UUID.randomUUID().toString()
    val pending = prepared.toPendingAttachment("pending-$uploadId", caption)
    _uiState.value = _uiState.value.copy(pendingAttachments = _uiState.value.pendingAttachments + pending)
    logBase("iNow", "event=chat_attachment_local_preview_ready room_id=$roomId local_id=${pending.localId} media_type=${pending.mediaType}")
    val startedAtMs = System.currentTimeMillis()
    logBase(
        "iNow",
        "event=chat_attachment_send_start room_id=$roomId mime=${prepared.mimeType} name=${prepared.displayName} media_type=${prepared.mediaType} file_size=${prepared.file.length()} caption_length=${caption.length} silent=$silent",
    )
    val result = chatRepository!!.sendAttachment(
        roomId = roomId,
        caption = caption,
        file = prepared.file,
        mimeType = prepared.mimeType,
        mediaType = prepared.mediaType,
        uploadId = uploadId,
        onProgress = { progress ->
            setUploadProgress(pending.localId, progress)
        },
        silent = silent,
        originalFileName = prepared.displayName,
        blurHash = prepared.blurHash,
        mediaWidth = prepared.mediaWidth,
        mediaHeight = prepared.mediaHeight,
    )
    clearUploadProgress(pending.localId)
    // Filtered after the upload returns, from the current list, so pending entries that other
    // sends added meanwhile stay; both outcomes drop this entry.
    val remaining = _uiState.value.pendingAttachments.filter { a -> a.localId != pending.localId }
    result.onSuccess { msg ->
        val replyTo = _uiState.value.replyingTo
        // When a reply target is set but the returned message has no replyTo, the local target is
        // copied in; otherwise the message is used as is.
        val patched = if (replyTo != null && msg.replyTo == null) msg.copy(
            replyTo = ReplyInfo(
                replyTo.id,
                replyTo.senderId,
                replyTo.senderName,
                replyTo.content
            )
        ) else msg
        // An id already in messageIds is not appended twice; only the reply and pending state are
        // cleared.
        if (patched.id !in messageIds) {
            messageIds.add(patched.id)
            _uiState.value = _uiState.value.copy(
                messages = _uiState.value.messages + patched,
                replyingTo = null,
                pendingAttachments = remaining,
            )
        } else {
            _uiState.value = _uiState.value.copy(replyingTo = null, pendingAttachments = remaining)
        }
        registerLocalMediaCache(
            messageId = patched.id,
            previewPath = prepared.previewFile?.absolutePath ?: prepared.file.absolutePath,
            fullPath = prepared.file.absolutePath,
            mediaKind = prepared.mediaType,
            mimeType = prepared.mimeType,
            displayName = prepared.displayName,
        )
        _uiState.value = _uiState.value.copy(isUploadingAttachment = false)
        logBase(
            "iNow",
            "event=chat_attachment_send_success room_id=$roomId message_id=${patched.id} duration_ms=${System.currentTimeMillis() - startedAtMs}",
        )
    }.onFailure { e ->
        val notice = if (e.message != null) ChatDetailNotice.Raw(e.message!!) else ChatDetailNotice.FileSendFailed
        preparedAttachmentDraft = prepared
        _uiState.value = _uiState.value.copy(
            pendingAttachments = remaining,
            attachmentDraft = prepared.toPendingAttachment(draftLocalId, caption),
        )
        _uiState.value = _uiState.value.copy(attachmentError = notice, isUploadingAttachment = false)
        val type = e.javaClass.simpleName ?: "Unknown"
        val msg = e.message ?: "send_failed"
        val size = prepared.file.length()
        logBase("w", "event=chat_attachment_send_failed room_id=$roomId type=$type message=$msg duration_ms=${System.currentTimeMillis() - startedAtMs} file_size=$size")
    }
}
