/*
 * Declares Retrofit suspend calls that create, list and delete bots, and that attach a bot to a
 * room or detach it from one. Each call returns a Response, so callers check the status before
 * they read the body. The delete and room calls give back a plain string map rather than a typed
 * model.
 */
package ru.selnenor.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

import ru.selnenor.chat.core.model.AddBotToRoomRequest
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.chat.core.model.CreateBotRequest
import ru.selnenor.chat.core.model.ListBotsResponse

interface BotApi {

    @POST("api/bots/")
    suspend fun createBot(@Body request: CreateBotRequest): Response<BotInfo>

    @GET("api/bots/")
    suspend fun listBots(): Response<ListBotsResponse>

    @DELETE("api/bots/{id}")
    suspend fun deleteBot(@Path("id") botId: String): Response<Map<String, String>>

    @POST("api/bots/{id}/add-to-room")
    suspend fun addBotToRoom(
        @Path("id") botId: String,
        @Body request: AddBotToRoomRequest
    ): Response<Map<String, String>>

    /**
     * Removing a bot reuses the add request type as its body.
     */
    @POST("api/bots/{id}/remove-from-room")
    suspend fun removeBotFromRoom(
        @Path("id") botId: String,
        @Body request: AddBotToRoomRequest
    ): Response<Map<String, String>>
}
