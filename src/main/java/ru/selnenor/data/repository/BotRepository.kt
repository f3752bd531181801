/*
 * Wraps each bot endpoint of BotApi in a suspend call that catches any Exception, logs it and
 * returns it as a failure instead of throwing. Listing, deleting and room membership calls return
 * Result, while creation returns CreateBotResult so a 402 response stays apart from other errors.
 * The calls are independent, and the only state is the injected API.
 */
package ru.selnenor.data.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import ru.selnenor.chat.core.model.AddBotToRoomRequest
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.chat.core.model.CreateBotRequest
import ru.selnenor.data.api.BotApi

@Singleton
class BotRepository @Inject constructor(
    private val api: BotApi
) {
    companion object {
        private const val TAG = "BotRepo"
    }

    suspend fun listBots(): Result<List<BotInfo>> {
        return try {
            val response = api.listBots()
            // A successful status with no body still counts as a failure carrying the status code,
            // so a 204 becomes "Error fetching bots: 204".
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.bots)
            } else {
                Result.failure(Exception("Error fetching bots: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "listBots error", e)
            Result.failure(e)
        }
    }

    suspend fun createBot(username: String, name: String): CreateBotResult {
        return try {
            val response = api.createBot(CreateBotRequest(username, name))
            if (response.isSuccessful && response.body() != null) {
                CreateBotResult.Success(response.body()!!)
            } else if (response.code() == 402) {
                // HTTP 402 is reported as a distinct outcome rather than an error.
                Log.i(TAG, "event=bot_create_premium_required")
                CreateBotResult.PremiumRequired
            } else {
                // Other non-2xx codes use the raw error body text as the message, or "Unknown
                // error" when there is no body.
                val errMsg = response.errorBody()?.string() ?: "Unknown error"
                CreateBotResult.Error(Exception(errMsg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "createBot error", e)
            CreateBotResult.Error(e)
        }
    }

    suspend fun deleteBot(botId: String): Result<Unit> {
        return try {
            val response = api.deleteBot(botId)
            // Only the status matters here; any response body is ignored.
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Error deleting bot: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "deleteBot error", e)
            Result.failure(e)
        }
    }

    suspend fun addBotToRoom(botId: String, roomId: String): Result<Unit> {
        return try {
            val response = api.addBotToRoom(botId, AddBotToRoomRequest(roomId))
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // The server's error body text becomes the exception message as is.
                Result.failure(Exception(response.errorBody()?.string() ?: "Unknown error"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "addBotToRoom error", e)
            Result.failure(e)
        }
    }

    suspend fun removeBotFromRoom(botId: String, roomId: String): Result<Unit> {
        return try {
            // Removal sends the same request type as adding, carrying just the room id.
            val response = api.removeBotFromRoom(botId, AddBotToRoomRequest(roomId))
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.errorBody()?.string() ?: "Unknown error"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "removeBotFromRoom error", e)
            Result.failure(e)
        }
    }
}
