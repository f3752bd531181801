/*
 * Wraps the LogEntry list that LogApi sends as one batch body.
 */
package ru.selnenor.data.api

import ru.selnenor.platform.core.logging.LogEntry

data class LogBatchRequest(
    val logs: List<LogEntry>
)
