/*
 * Keeps the Google push bootstrap config in TokenManager as a PushConfigStore.
 */
package ru.selnenor.data.push

import ru.selnenor.data.TokenManager
import ru.selnenor.push.core.PushBootstrapConfig
import ru.selnenor.push.core.PushConfigStore

internal class TokenManagerGooglePushStore(
    private val tokenManager: TokenManager,
) : PushConfigStore {
    override suspend fun load(): PushBootstrapConfig? {
        // Goes through toPushCoreConfig, so a stored record with an unknown variant or transport
        // loads as null.
        return tokenManager.getGooglePushConfigSync()?.toPushCoreConfig()
    }

    override suspend fun save(config: PushBootstrapConfig) {
        tokenManager.saveGooglePushCoreConfig(config)
    }

    override suspend fun clear() {
        tokenManager.clearGooglePushConfig()
    }
}
