/*
 * Declares the Retrofit suspend calls that list, create, update, reorder and delete the user's
 * chat folders under `chat/folders`. Each call returns the raw Response, so callers check the HTTP
 * status themselves, such as the 402 on create.
 */
package ru.selnenor.chat.core.folder

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.chat.core.model.CreateChatFolderRequest
import ru.selnenor.chat.core.model.GetChatFoldersResponse
import ru.selnenor.chat.core.model.ReorderChatFoldersRequest
import ru.selnenor.chat.core.model.UpdateChatFolderRequest

/**
 * The user's chat folders on the server. Creating a folder past the free limit answers 402.
 */
interface ChatFolderApi {
    @GET("chat/folders")
    suspend fun listFolders(): Response<GetChatFoldersResponse>

    @POST("chat/folders")
    suspend fun createFolder(@Body request: CreateChatFolderRequest): Response<ChatFolder>

    /**
     * folderId fills the `{folderId}` path segment. This PATCH and the DELETE below use different
     * HTTP methods from the PUT on `reorder`, so their routes do not clash.
     */
    @PATCH("chat/folders/{folderId}")
    suspend fun updateFolder(
        @Path("folderId") folderId: String,
        @Body request: UpdateChatFolderRequest,
    ): Response<ChatFolder>

    /** Answers the full list in its new order. */
    @PUT("chat/folders/reorder")
    suspend fun reorderFolders(@Body request: ReorderChatFoldersRequest): Response<GetChatFoldersResponse>

    /**
     * With Response<Unit>, callers read only the status, not a body.
     */
    @DELETE("chat/folders/{folderId}")
    suspend fun deleteFolder(@Path("folderId") folderId: String): Response<Unit>
}
