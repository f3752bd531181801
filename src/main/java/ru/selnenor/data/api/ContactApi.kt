/*
 * Declares Retrofit suspend calls for the contact list, contact requests and blocking. Requests
 * are handled on two parallel route families: the contacts/requests routes and the
 * guardians/contact-requests routes can each list requests and approve or decline one. Each call
 * takes the request id as a path segment. Every call returns a Response wrapper, so its status
 * must be checked before the body is read.
 */
package ru.selnenor.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.selnenor.data.model.ContactActionResponse
import ru.selnenor.data.model.ContactRequestActionResponse
import ru.selnenor.data.model.ContactRequestSummary
import ru.selnenor.data.model.ContactRequestsResponse
import ru.selnenor.data.model.ContactsResponse
import ru.selnenor.data.model.CreateContactRequestRequest
import ru.selnenor.data.model.GuardianContactRequestsResponse

interface ContactApi {

    /**
     * Retrofit leaves each filter out of the query when it is null, so a call with no arguments
     * sends no query parameters.
     */
    @GET("contacts")
    suspend fun getContacts(
        @Query("search") search: String? = null,
        @Query("role") role: String? = null,
        @Query("sort") sort: String? = null
    ): Response<ContactsResponse>

    @GET("contacts/requests")
    suspend fun getContactRequests(): Response<ContactRequestsResponse>

    @GET("guardians/contact-requests")
    suspend fun getGuardianContactRequests(): Response<GuardianContactRequestsResponse>

    @POST("contacts/requests")
    suspend fun createContactRequest(
        @Body request: CreateContactRequestRequest
    ): Response<ContactRequestSummary>

    @POST("contacts/requests/{requestId}/approve")
    suspend fun approveContactRequest(
        @Path("requestId") requestId: String
    ): Response<ContactRequestActionResponse>

    @POST("contacts/requests/{requestId}/decline")
    suspend fun declineContactRequest(
        @Path("requestId") requestId: String
    ): Response<ContactRequestActionResponse>

    /**
     * Cancel exists only on the contacts routes and has no guardian counterpart.
     */
    @POST("contacts/requests/{requestId}/cancel")
    suspend fun cancelContactRequest(
        @Path("requestId") requestId: String
    ): Response<ContactRequestActionResponse>

    @POST("guardians/contact-requests/{requestId}/approve")
    suspend fun approveGuardianContactRequest(
        @Path("requestId") requestId: String
    ): Response<ContactRequestActionResponse>

    @POST("guardians/contact-requests/{requestId}/decline")
    suspend fun declineGuardianContactRequest(
        @Path("requestId") requestId: String
    ): Response<ContactRequestActionResponse>

    @DELETE("contacts/{contactId}")
    suspend fun removeContact(
        @Path("contactId") contactId: String
    ): Response<ContactActionResponse>

    /**
     * Block and unblock answer with the same type as getBlockedUsers, so the caller can read their
     * results with the same code it uses for the list request.
     */
    @POST("contacts/block-user")
    suspend fun blockUser(@Body request: BlockUserRequest): Response<BlockedUsersResponse>

    @POST("contacts/unblock-user")
    suspend fun unblockUser(@Body request: BlockUserRequest): Response<BlockedUsersResponse>

    @GET("contacts/blocked")
    suspend fun getBlockedUsers(): Response<BlockedUsersResponse>
}
