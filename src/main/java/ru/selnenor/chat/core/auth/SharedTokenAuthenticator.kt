/*
 * Answers an HTTP 401 by getting a fresh access token and returning a copy of the failed request
 * that carries it, or null to give up. When a host refresh callback is given, the refresh is
 * handed to it and serialized on this instance; otherwise the stored refresh token is posted to
 * baseUrl/auth/refresh and the returned pair is saved. The retried request is marked with
 * X-Refresh-Attempted.
 */
package ru.selnenor.chat.core.auth

import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import ru.selnenor.chat.core.logging.ChatCoreLogger

class SharedTokenAuthenticator(
    private val tokenProvider: TokenProvider,
    private val baseUrlSupplier: () -> String,
    private val logger: ChatCoreLogger = ChatCoreLogger.AndroidLogger,
    private val tokenRefresh: (suspend () -> Boolean)? = null,
    private val tokenRefreshRetry: (suspend () -> Boolean)? = null,
) : Authenticator {

    companion object {
        private const val TAG = "SharedTokenAuth"
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        // OkHttp calls authenticate again if the retried request also gets 401, so the marker
        // limits each original request to one refresh attempt.
        if (response.request.header("X-Refresh-Attempted") != null) {
            return null
        }

        // 401s that arrive together share one refresh through the host: one at a time, a request
        // whose token was replaced meanwhile is retried with the new one (a second refresh would
        // revoke the token the first one handed out).
        if (tokenRefresh != null) {
            val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
            val refreshed = synchronized(this) {
                // A stored token that differs from the one sent is reused without a refresh;
                // otherwise the refresh runs, falling back to the retry callback, and the stored
                // token is taken only on success, while runBlocking holds the OkHttp thread.
                tokenProvider.accessToken?.takeIf { it != sent }
                    ?: runBlocking { tokenRefresh.invoke() || tokenRefreshRetry?.invoke() == true }
                        .let { ok -> tokenProvider.accessToken?.takeIf { ok } }
            }
            logger.i(TAG, "event=shared_token_authenticator_host_refresh ok=${refreshed != null}")
            return refreshed?.let {
                response.request.newBuilder()
                    .header("Authorization", "Bearer $it")
                    .header("X-Refresh-Attempted", "true")
                    .build()
            }
        }

        val refreshToken = tokenProvider.refreshToken
        if (refreshToken.isNullOrBlank()) {
            logger.w(TAG, "event=shared_token_authenticator_no_refresh_token")
            // Without a refresh token the session cannot recover, so stored tokens are dropped and
            // the 401 reaches the caller.
            tokenProvider.clearTokens()
            return null
        }

        val gson = Gson()
        val body = gson
            .toJson(SharedRefreshTokenRequest(refreshToken))
            .toRequestBody("application/json".toMediaType())

        val baseUrl = baseUrlSupplier().trimEnd('/')
        val refreshRequest = Request.Builder()
            .url("$baseUrl/auth/refresh")
            .post(body)
            .build()

        // A plain client has no authenticator, so a 401 from the refresh call cannot recurse here.
        val client = OkHttpClient()
        return try {
            val refreshResponse = client.newCall(refreshRequest).execute()
            if (refreshResponse.isSuccessful) {
                val raw = refreshResponse.body?.string()
                val tokens = gson.fromJson(raw, SharedTokenResponse::class.java)
                if (tokens != null) {
                    tokenProvider.saveTokens(tokens.access_token, tokens.refresh_token)
                    logger.i(TAG, "event=shared_token_authenticator_refresh_success")
                    response.request.newBuilder()
                        .header("Authorization", "Bearer ${tokens.access_token}")
                        .header("X-Refresh-Attempted", "true")
                        .build()
                } else {
                    logger.w(TAG, "event=shared_token_authenticator_refresh_empty_body")
                    null
                }
            } else {
                logger.w(TAG, "event=shared_token_authenticator_refresh_failed code=${refreshResponse.code}")
                refreshResponse.close()
                tokenProvider.clearTokens()
                null
            }
        } catch (exc: Exception) {
            logger.e(TAG, "event=shared_token_authenticator_exception type=${exc.javaClass.simpleName} message=${exc.message}")
            null
        }
    }
}
