package ru.selnenor.chat.core.premium

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * Retrofit-интерфейс premium-эндпоинтов. Используется из [EmojiStatusRepository].
 */
interface PremiumApi {
    /** GET me/subscription */
    @GET("me/subscription")
    suspend fun getSubscription(): Response<PremiumStatus>

    /** GET me/emoji-status */
    @GET("me/emoji-status")
    suspend fun getEmojiStatus(): Response<EmojiStatusDto>

    /** PUT me/emoji-status */
    @PUT("me/emoji-status")
    suspend fun setEmojiStatus(@Body request: SetEmojiStatusRequest): Response<EmojiStatusDto>

    /** POST premium/test-grant */
    @POST("premium/test-grant")
    suspend fun testGrant(@Body request: TestGrantRequest): Response<PremiumStatus>
}
