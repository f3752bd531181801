/*
 * Passes the new text for a scheduled message id straight to the repository's update.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository

internal suspend fun editScheduledMessageContent(repo: ScheduledMessageRepository, id: String, newContent: String) {
    repo.update(id, newContent)
}
