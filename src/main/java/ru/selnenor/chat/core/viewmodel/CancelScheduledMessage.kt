/*
 * Cancels a scheduled message by id through the repository, with nothing added around the call.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository

internal suspend fun cancelScheduledMessage(scheduledMessageRepository: ScheduledMessageRepository, id: String) {
    scheduledMessageRepository.cancel(id)
}
