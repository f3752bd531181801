/*
 * Retrofit endpoints for family linking: listing children, generating a linking code, linking a
 * parent, changing a child's PIN, removing a parent, transferring admin rights and listing a
 * child's guardians. The state-changing POST calls send JSON bodies, and each replies with a
 * string-to-string map inside a raw Response.
 */
package ru.selnenor.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import ru.selnenor.data.model.LinkParentRequest

interface FamilyApi {
    @GET("family/children")
    suspend fun getChildren(): Response<GetChildrenResponse>

    /**
     * Sends the PIN and receives a code together with its expiry.
     */
    @POST("family/generate-code")
    suspend fun generateLinkingCode(@Body request: GenerateCodeRequest): Response<GenerateCodeResponse>

    @POST("family/link")
    suspend fun linkParent(@Body request: LinkParentRequest): Response<Map<String, String>>

    @POST("family/change-pin")
    suspend fun changePinForChild(@Body request: ChangePinRequest): Response<Map<String, String>>

    @POST("family/remove-parent")
    suspend fun removeParent(@Body request: RemoveParentRequest): Response<Map<String, String>>

    @POST("family/transfer-admin")
    suspend fun transferAdmin(@Body request: TransferAdminRequest): Response<Map<String, String>>

    /**
     * Passes child_id as a query parameter, not in a body.
     */
    @GET("family/guardians")
    suspend fun getGuardians(@Query("child_id") childId: String): Response<GuardiansResponse>
}
