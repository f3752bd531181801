/*
 * Declares a Retrofit suspend call that posts a device id and last sequence number to
 * sync/difference with bearer and device-id headers, and gets back a state, events and sequence
 * numbers; the snake_case property names match JSON keys under Gson's default naming.
 */
package ru.selnenor.chat.core.sync

import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SyncApi {

    @POST("sync/difference")
    suspend fun difference(
        @Header("Authorization") bearer: String,
        @Header("X-Device-Id") deviceId: String,
        @Body request: DifferenceRequest,
    ): DifferenceResponse

    data class DifferenceRequest(
        val device_id: String,
        val last_seq: Long,
        val limit: Int = 500,
    )

    /**
     * When built in Kotlin without them, events is empty and both sequence numbers are 0.
     */
    data class DifferenceResponse(
        val state: String,
        val events: List<SyncEvent> = emptyList(),
        val new_seq: Long = 0,
        val current_seq: Long = 0,
        val reset_cause: String? = null,
    )

    data class SyncEvent(
        val event_id: Long,
        val event_type: String,
        val room_id: String? = null,
        /** Произвольный JSON. */
        val payload: JsonElement? = null,
        val created_at: String? = null,
    )
}
