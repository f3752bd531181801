/*
 * Delegates to the repository's sendNow for the given scheduled message id.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository

internal suspend fun ScheduledMessageRepository.sendScheduledNow(id: String) {
    sendNow(id)
}
