/*
 * Declares the backend HTTP endpoints for sign-in by code or magic token, token refresh, profile,
 * username, avatar, privacy settings and exceptions, onboarding, account deletion, and
 * push-channel registration and probing. Retrofit builds the implementation, and each relative
 * path resolves against the base URL it is configured with. Every call is a suspend function
 * returning Response, so a non-2xx status does not throw. Callers must check isSuccessful before
 * reading the body, while transport failures still surface as exceptions.
 */
package ru.selnenor.data.api

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

import ru.selnenor.data.model.CompleteOnboardingRequest
import ru.selnenor.data.model.MagicTokenResponse
import ru.selnenor.data.model.RefreshTokenRequest
import ru.selnenor.data.model.SendCodeRequest
import ru.selnenor.data.model.TokenResponse
import ru.selnenor.data.model.VerifyCodeRequest
import ru.selnenor.data.model.VerifyMagicRequest
import ru.selnenor.push.core.model.PushBootstrapRequest
import ru.selnenor.push.core.model.PushBootstrapResponse
import ru.selnenor.push.core.model.PushProbeApiRequest
import ru.selnenor.push.core.model.PushProbeApiResponse
import ru.selnenor.push.core.model.PushProbeResultApiRequest
import ru.selnenor.push.core.model.RevokePushRequest

interface AuthApi {
    /**
     * Response<Unit> discards any response body, so success is judged by the status alone.
     */
    @POST("auth/send-code")
    suspend fun sendCode(@Body request: SendCodeRequest): Response<Unit>

    @POST("auth/verify-code")
    suspend fun verifyCode(@Body request: VerifyCodeRequest): Response<TokenResponse>

    /**
     * Returns the same TokenResponse type as verifyCode.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<TokenResponse>

    @POST("auth/verify-magic")
    suspend fun verifyMagic(@Body request: VerifyMagicRequest): Response<MagicTokenResponse>

    /**
     * The username is sent as a URL-encoded query parameter, so the request has no body.
     */
    @GET("auth/check-username")
    suspend fun checkUsername(@Query("username") username: String): Response<CheckUsernameResponse>

    @PUT("auth/username")
    suspend fun setUsername(@Body request: SetUsernameRequest): Response<SetUsernameResponse>

    @GET("auth/me")
    suspend fun getMe(): Response<MeResponse>

    /**
     * Returns MeResponse like getMe, giving the updated profile without a second request.
     */
    @PUT("auth/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<MeResponse>

    @Multipart
    @POST("auth/avatar")
    suspend fun uploadAvatar(
        @Part file: MultipartBody.Part,
    ): Response<Map<String, String>>

    /**
     * Takes no arguments, so which avatar is removed is decided by the server.
     */
    @DELETE("auth/avatar")
    suspend fun deleteAvatar(): Response<Unit>

    @GET("me/privacy")
    suspend fun getMyPrivacy(): Response<PrivacySettingsResponse>

    /**
     * Returns the resulting settings in the same shape as getMyPrivacy.
     */
    @PUT("me/privacy")
    suspend fun updateMyPrivacy(@Body request: UpdatePrivacyRequest): Response<PrivacySettingsResponse>

    /** List exceptions for one category. */
    @GET("me/privacy/exceptions")
    suspend fun getPrivacyExceptions(@Query("category") category: String): Response<PrivacyExceptionsResponse>

    /** Add a single exception. */
    @POST("me/privacy/exceptions")
    suspend fun setPrivacyException(@Body request: SetPrivacyExceptionRequest): Response<PrivacyExceptionsResponse>

    /** Remove a single exception. */
    @DELETE("me/privacy/exceptions")
    suspend fun deletePrivacyException(
        @Query("category") category: String,
        @Query("target_user_id") targetUserId: String,
    ): Response<PrivacyExceptionsResponse>

    /** Marks onboarding as completed on the server. */
    @POST("auth/onboarding-complete")
    suspend fun completeOnboarding(
        @Body request: CompleteOnboardingRequest,
    ): Response<MeResponse>

    /** Skips onboarding. */
    @POST("auth/onboarding-skip")
    suspend fun skipOnboarding(): Response<Unit>

    /**
     * Sent as a POST with no body; the reply is parsed as a JSON object of string values.
     */
    @POST("auth/delete-account")
    suspend fun deleteAccount(): Response<Map<String, String>>

    /** Registers push channel endpoints with the backend. */
    @POST("push/register")
    suspend fun registerPush(
        @Body request: PushBootstrapRequest,
    ): Response<PushBootstrapResponse>

    /** Refreshes push channel endpoints. */
    @POST("push/refresh")
    suspend fun refreshPush(
        @Body request: PushBootstrapRequest,
    ): Response<PushBootstrapResponse>

    /** Revokes push channels registered on this device. */
    @POST("push/revoke")
    suspend fun revokePush(
        @Body request: RevokePushRequest,
    ): Response<Map<String, String>>

    /** Asks the server to send a probe push. */
    @POST("push/probe")
    suspend fun pushProbe(
        @Body request: PushProbeApiRequest,
    ): Response<PushProbeApiResponse>

    /** Reports the outcome of a push probe. */
    @POST("push/probe-result")
    suspend fun pushProbeResult(
        @Body request: PushProbeResultApiRequest,
    ): Response<Map<String, String>>
}
