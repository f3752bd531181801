/*
 * Schedules an attachment message from a composer entry. It awaits the entry's prepared file, then
 * passes that file, its MIME type, its media type and a success callback to runScheduleAttachment.
 * If preparing the file throws, it shows a file-prepare error, clears scheduleSendInFlight and
 * returns without scheduling.
 */
package ru.selnenor.chat.core.viewmodel

import java.io.File
import kotlin.text.take
import ru.selnenor.chat.core.model.ScheduleMessageResult

/** Delegate for [BaseChatDetailViewModel.scheduleAttachmentComposer]. */
@Suppress("LongParameterList")
internal suspend fun BaseChatDetailViewModel.scheduleAttachmentComposerEntry(
    entry: BaseChatDetailViewModel.ComposerEntry,
    roomId: String,
    mySenderId: String,
    mySenderName: String,
    caption: String,
    replyToId: String?,
    scheduledAtMs: Long,
) {
    val model = this
    // An exception from the deferred lands in the catch below, and that includes a cancelled
    // preparation, because CancellationException is an Exception.
    val file: File = try {
        entry.fileDeferred.await()
    } catch (e: Exception) {
        model._uiState.value = model._uiState.value.copy(
            attachmentError = ChatDetailNotice.FilePrepareFailed,
            scheduleSendInFlight = false,
        )
        model.logBase("e", "event=schedule_attachment_composer_file_failed err=${e.message}")
        return
    }
    val mime = entry.metadata.mimeType
    val mediaType = entry.metadata.mediaType
    // On success the local file is deleted, and a failed delete is ignored. The reply target and
    // the attachment error are also cleared.
    val onSuccess: (ScheduleMessageResult.Success) -> Unit = { success ->
        runCatching { file.delete() }
        model._uiState.value = model._uiState.value.copy(
            replyingTo = null,
            attachmentError = null,
            scheduleSendInFlight = false,
        )
        model.logBase("iNow", "event=schedule_attachment_composer_ok id=${success.message.id} room=${roomId.take(8)} media_type=${entry.metadata.mediaType}")
    }
    model.runScheduleAttachment(
        roomId, mySenderId, mySenderName, caption, replyToId,
        scheduledAtMs, file, mime, mediaType, onSuccess,
    )
}
