/*
 * Retrofit endpoints for device sessions: announcing this device, listing sessions, revoking one
 * by id and revoking all others. Each call returns the raw Response, so callers must check the
 * status themselves.
 */
package ru.selnenor.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface DevicesApi {
    @POST("devices/announce")
    suspend fun announce(@Body request: AnnounceDeviceRequest): Response<Unit>

    @GET("devices")
    suspend fun listDevices(): Response<DeviceSessionsResponse>

    @POST("devices/{deviceId}/revoke")
    suspend fun revokeDevice(@Path("deviceId") deviceId: String): Response<Map<String, String>>

    @POST("devices/revoke-others")
    suspend fun revokeOthers(): Response<Map<String, Int>>
}
