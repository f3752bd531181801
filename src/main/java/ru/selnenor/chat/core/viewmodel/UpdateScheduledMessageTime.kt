/*
 * Reschedules a scheduled message by passing its id and new millisecond time straight to the
 * repository update, with no checks here.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository

/** Delegate for [BaseChatDetailViewModel.rescheduleScheduledMessage]. */
internal suspend fun rescheduleScheduledMessage(
    repo: ScheduledMessageRepository,
    id: String,
    newScheduledAtMs: Long,
) {
    repo.update(id = id, scheduledAtMs = newScheduledAtMs)
}
