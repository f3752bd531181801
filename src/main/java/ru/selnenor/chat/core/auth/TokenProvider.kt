package ru.selnenor.chat.core.auth

/**
 * Token storage read by the interceptor and authenticator; deviceId defaults to null.
 */
interface TokenProvider {
    val accessToken: String?
    val refreshToken: String?
    val deviceId: String?
        get() = null
    fun saveTokens(accessToken: String, refreshToken: String)
    fun clearTokens()
}
