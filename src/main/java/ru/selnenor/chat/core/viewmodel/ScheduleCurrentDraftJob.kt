/*
 * Schedules the composed text message for a later time through the repository and writes the
 * outcome back into the view model's UI state. It reads the room id from the view model and sends
 * one schedule request. Success empties the text and reply target. A failure keeps the draft and
 * sets a scheduleError notice instead.
 */
package ru.selnenor.chat.core.viewmodel

import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

import ru.selnenor.chat.core.model.ScheduleMessageResult
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository

private class ScheduleCurrentDraftJob(
 private val repo: ScheduledMessageRepository,
 private val viewModel: BaseChatDetailViewModel,
 private val senderId: String,
 private val senderName: String,
 private val content: String,
 private val replyToId: String,
 private val scheduledAtMs: Long) {
  suspend operator fun invoke() {
    try {
      // A new random id is made on each invocation and sent as clientIdOverride, so two runs of
      // the job never share one.
      val idem = UUID.randomUUID().toString()
      when (val res = repo.schedule(
        roomId = viewModel.roomId,
        senderId = senderId,
        senderName = senderName,
        content = content,
        replyToId = replyToId,
        entities = null,
        scheduledAtMs = scheduledAtMs,
        clientIdOverride = idem
      )) {
        is ScheduleMessageResult.Success -> {
          viewModel._uiState.value = viewModel._uiState.value.copy(
            messageText = "",
            replyingTo = null,
            scheduleSendInFlight = false,
            scheduleError = null)
          // delay_min uses integer division and truncates; a send time 150,000 ms away logs 2.
          viewModel.logBase("iNow",
            "event=schedule_message_ok id=${res.message.id} room=${viewModel.roomId.take(8)} delay_min=${(scheduledAtMs - System.currentTimeMillis()) / 60_000}")
        }
        is ScheduleMessageResult.Error -> {
          // Only 400 and 403 get their own notices; any other code, including a missing one, falls
          // back to the generic failure.
          val notice = when (res.httpCode) {
            400 -> ChatDetailNotice.SchedulePastTime
            403 -> ChatDetailNotice.ScheduleNoAccess
            else -> ChatDetailNotice.ScheduleMessageFailed
          }
          viewModel._uiState.value = viewModel._uiState.value.copy(
            scheduleSendInFlight = false,
            scheduleError = notice)
          viewModel.logBase("iNow",
            "event=schedule_message_failed code=${res.httpCode} err=${res.throwable.message}")
        }
      }
    } catch (e: CancellationException) {
      // On cancellation only the busy flag is cleared, with no error shown. The exception is
      // rethrown so that cancellation still reaches the caller's coroutine.
      viewModel._uiState.value = viewModel._uiState.value.copy(
        scheduleSendInFlight = false)
      throw e
    } catch (e: Throwable) {
      // Anything else thrown by schedule shows as a network error. The busy flag is reset on every
      // path.
      viewModel._uiState.value = viewModel._uiState.value.copy(
        scheduleSendInFlight = false,
        scheduleError = ChatDetailNotice.NetworkError)
      viewModel.logBase("iNow",
        "event=schedule_message_exception err=${e.message}")
    }
  }
}
