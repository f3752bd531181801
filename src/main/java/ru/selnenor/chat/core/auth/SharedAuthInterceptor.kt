/*
 * OkHttp interceptor that adds an Authorization bearer header and, when enabled, an X-Device-Id
 * header from the TokenProvider before sending the request on; headers the caller already set are
 * kept.
 */
package ru.selnenor.chat.core.auth

import okhttp3.Interceptor
import okhttp3.Response

class SharedAuthInterceptor(
    private val tokenProvider: TokenProvider,
    private val sendDeviceId: Boolean = true,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()

        val headerToken = request.header("Authorization")
        if (headerToken == null) {
            tokenProvider.accessToken
                ?.takeIf { it.isNotBlank() }
                ?.let { builder.header("Authorization", "Bearer $it") }
        } else if (!headerToken.startsWith("Bearer ")) {
            // A bare value gets the prefix, so "abc" becomes "Bearer abc", while "Bearer abc" is
            // left unchanged.
            builder.header("Authorization", "Bearer $headerToken")
        }

        if (sendDeviceId && request.header("X-Device-Id") == null) {
            tokenProvider.deviceId
                ?.takeIf { it.isNotBlank() }
                ?.let { builder.header("X-Device-Id", it) }
        }

        return chain.proceed(builder.build())
    }
}
