/*
 * Retrofit suspend endpoints for reading, setting, clearing and uploading a wallpaper, either the
 * user-wide one under me/ or one per chat room; each call returns the resulting UserWallpaper
 * inside a Response so callers can check the HTTP status.
 */
package ru.selnenor.chat.core.api

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import ru.selnenor.chat.core.model.UpdateWallpaperRequest
import ru.selnenor.chat.core.model.UserWallpaper

interface WallpaperApi {

    @GET("me/wallpaper")
    suspend fun getGlobalWallpaper(): Response<UserWallpaper>

    @PUT("me/wallpaper")
    suspend fun setGlobalWallpaper(
        @Body request: UpdateWallpaperRequest,
    ): Response<UserWallpaper>

    @DELETE("me/wallpaper")
    suspend fun clearGlobalWallpaper(): Response<UserWallpaper>

    /**
     * The part can wrap a ProgressRequestBody to report upload progress while the file streams.
     */
    @Multipart
    @POST("me/wallpaper/image")
    suspend fun uploadWallpaperImage(
        @Part file: MultipartBody.Part,
    ): Response<UserWallpaper>

    /**
     * Retrofit percent-encodes roomId into the path because encoded is not set.
     */
    @PUT("chat/rooms/{roomId}/wallpaper")
    suspend fun setRoomWallpaper(
        @Path("roomId") roomId: String,
        @Body request: UpdateWallpaperRequest,
    ): Response<UserWallpaper>

    @DELETE("chat/rooms/{roomId}/wallpaper")
    suspend fun clearRoomWallpaper(
        @Path("roomId") roomId: String,
    ): Response<UserWallpaper>
}
