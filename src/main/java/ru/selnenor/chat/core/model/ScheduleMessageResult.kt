/*
 * Outcome of scheduling a message: Success holds the ScheduledMessage, and Error holds the cause
 * with httpCode defaulting to 0.
 */
package ru.selnenor.chat.core.model

sealed class ScheduleMessageResult {
    data class Success(val message: ScheduledMessage) : ScheduleMessageResult()
    data class Error(val throwable: Throwable, val httpCode: Int = 0) : ScheduleMessageResult()
}
