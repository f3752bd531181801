/*
 * Adapts TokenManager to PushIdentityProvider, supplying the push device id, the current user id
 * and whether an access token exists.
 */
package ru.selnenor.data.push

import ru.selnenor.data.TokenManager
import ru.selnenor.push.core.flow.PushIdentityProvider

class ParentPushIdentityProvider(
    private val tokenManager: TokenManager,
) : PushIdentityProvider {
    override suspend fun deviceId(): String = tokenManager.getOrCreatePushDeviceId()
    /**
     * A missing user id is returned as an empty string.
     */
    override suspend fun ownerUserId(): String = tokenManager.getUserIdSync().orEmpty()
    /**
     * Null and blank tokens both count as invalid.
     */
    override suspend fun hasValidAccessToken(): Boolean = !tokenManager.getAccessTokenSync().isNullOrBlank()
}
