/*
 * Schedules a prepared media attachment with its caption by handing the work to the view model's
 * runScheduleAttachment. It passes a callback that receives the scheduled message. That callback
 * deletes the prepared files, drops the stored prepared draft and clears the composer state and
 * the busy flag.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.media.PreparedChatMedia

internal class ScheduleCurrentDraftWithAttachmentJob(
 private val viewModel: BaseChatDetailViewModel,
 private val senderId: String,
 private val senderName: String,
 private val caption: String,
 private val replyToId: String?,
 private val scheduledAtMs: Long,
 private val prepared: PreparedChatMedia) {
  suspend operator fun invoke() {
    viewModel.runScheduleAttachment(
      roomId = viewModel.roomId,
      senderId = senderId,
      senderName = senderName,
      caption = caption,
      replyToId = replyToId,
      scheduledAtMs = scheduledAtMs,
      file = prepared.file,
      mimeType = prepared.mimeType,
      mediaType = prepared.mediaType
    ) { success ->
      runCatching { prepared.file.delete() }
      // The preview may be the media file itself, which is already deleted
      runCatching {
        prepared.previewFile?.takeIf { it.absolutePath != prepared.file.absolutePath }?.delete()
      }
      // Cleared along with attachmentDraft in the UI state, so the view model's prepared media and
      // the visible draft stay in step.
      viewModel.preparedAttachmentDraft = null
      viewModel._uiState.value = viewModel._uiState.value.copy(
        messageText = "",
        replyingTo = null,
        attachmentDraft = null,
        scheduleSendInFlight = false,
        scheduleError = null)
      viewModel.logBase("iNow",
        "event=schedule_attachment_ok id=${success.message.id} " +
          "room=${viewModel.roomId.take(8)} media_type=${prepared.mediaType} " +
          "delay_min=${(scheduledAtMs - System.currentTimeMillis()) / 60_000}")
    }
  }
}
