/*
 * Adapts the suspending, flow-based TokenManager to the blocking TokenProvider interface: each
 * member wraps its TokenManager call in runBlocking, so every read or write blocks the calling
 * thread.
 */
package ru.selnenor.data.api

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import ru.selnenor.chat.core.auth.TokenProvider
import ru.selnenor.data.TokenManager

@Singleton
class ParentTokenProvider @Inject constructor(
    private val tokenManager: TokenManager
) : TokenProvider {
    /**
     * first() takes the current stored value and stops collecting, so each read is a fresh
     * one-shot lookup with nothing cached here.
     */
    override val accessToken: String? get() = runBlocking { tokenManager.accessToken.first() }
    override val refreshToken: String? get() = runBlocking { tokenManager.refreshToken.first() }
    override fun saveTokens(accessToken: String, refreshToken: String) {
        runBlocking { tokenManager.saveTokens(accessToken, refreshToken) }
    }
    override fun clearTokens() {
        runBlocking { tokenManager.clearTokens() }
    }
    /**
     * Every read calls getOrCreatePushDeviceId again and does not keep the result.
     */
    override val deviceId: String get() = runBlocking { tokenManager.getOrCreatePushDeviceId() }
}
