package ru.selnenor.di

import ru.selnenor.call.core.signaling.CallSignalAuthProvider
import ru.selnenor.data.TokenManager

/** Call signalling authenticates with the session's current access token. */
internal fun callSignalAuthProvider(tokenManager: TokenManager): CallSignalAuthProvider = object : CallSignalAuthProvider {
    override suspend fun accessToken(): String? = tokenManager.getAccessTokenSync()
}
