/*
 * Posts one upload-progress event to the room; sendAttachment launches it in its background scope
 * at each new ten-percent step, and status becomes "done" once pct reaches 100.
 */
package ru.selnenor.chat.core.repository

import ru.selnenor.chat.core.model.UploadProgressEvent

/**
 * Posts the upload progress of an attachment. Failures are caught by
 * runCatching and ignored.
 */
internal suspend fun ChatRepository.sendAttachmentFileBody(
    roomId: String,
    clientId: String,
    effectiveFileName: String,
    mediaType: String,
    totalBytes: Long,
    sentBytes: Long,
    pct: Int,
) {
    // Errors are swallowed, so a failed progress post never fails the upload itself.
    runCatching {
        api.postUploadProgress(
            roomId = roomId,
            event = UploadProgressEvent(
                clientId = clientId,
                fileName = effectiveFileName,
                mediaType = mediaType,
                fileSize = totalBytes,
                sentBytes = sentBytes,
                percent = pct,
                status = if (pct >= 100) "done" else "in_progress",
            ),
        )
    }
}
