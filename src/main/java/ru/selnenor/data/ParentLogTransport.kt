/*
 * Implements LogTransport by posting a batch to LogApi.ingestLogs and returning whether the HTTP
 * response succeeded; failures are also logged with status code and message.
 */
package ru.selnenor.data

import android.util.Log
import ru.selnenor.data.api.LogApi
import ru.selnenor.data.api.LogBatchRequest
import ru.selnenor.platform.core.logging.LogEntry
import ru.selnenor.platform.core.logging.LogTransport

/**
 * Sends log batches to the backend through [LogApi].
 */
class ParentLogTransport(
    private val logApi: LogApi,
) : LogTransport {
    override suspend fun send(batch: List<LogEntry>): Boolean {
        // Only the HTTP status is handled here, so an exception thrown by this call propagates to
        // the caller of send.
        val response = logApi.ingestLogs(LogBatchRequest(batch))
        if (!response.isSuccessful) {
            Log.e(
                "LogCollector",
                "ingest failed: HTTP ${response.code()} ${response.message()}",
            )
        }
        return response.isSuccessful
    }
}
