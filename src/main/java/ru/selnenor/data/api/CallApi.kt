/*
 * Declares Retrofit suspend calls for call history, ICE server lookup and group calls in a room.
 * Starting and joining both return a group call session, so callers can handle either result the
 * same way.
 */
package ru.selnenor.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CallApi {

    /**
     * Sends a limit of 50 unless one is given, and leaves out before when it is null.
     */
    @GET("call/history")
    suspend fun getCallHistory(
        @Query("limit") limit: Int = 50,
        @Query("before") before: Long? = null
    ): Response<CallHistoryResponse>

    @GET("call/ice-servers")
    suspend fun getIceServers(): Response<IceServersResponse>

    @GET("call/group/{roomId}")
    suspend fun getActiveGroupCall(@Path("roomId") roomId: String): Response<GroupCallActiveResponse>

    @POST("call/group/{roomId}/start")
    suspend fun startGroupCall(
        @Path("roomId") roomId: String,
        @Body body: GroupCallStartRequest
    ): Response<GroupCallSessionResponse>

    @POST("call/group/{roomId}/join")
    suspend fun joinGroupCall(
        @Path("roomId") roomId: String,
        @Body body: Map<String, String> = emptyMap()
    ): Response<GroupCallSessionResponse>
}
