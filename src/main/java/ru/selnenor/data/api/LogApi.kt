/*
 * Retrofit endpoint that posts a LogBatchRequest to logs/ingest as a suspend call and returns the
 * raw Response with a map body.
 */
package ru.selnenor.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface LogApi {
    /**
     * The fixed header marks the source of each ingest request as parent.
     */
    @Headers("X-Log-Source: parent")
    @POST("logs/ingest")
    suspend fun ingestLogs(@Body batch: LogBatchRequest): Response<Map<String, Any>>
}
