/*
 * Sends a batch of log entries and reports success as a Boolean.
 */
package ru.selnenor.platform.core.logging

interface LogTransport {
    suspend fun send(batch: List<LogEntry>): Boolean
}
