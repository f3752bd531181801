/*
 * Routes push registration and revocation to the coordinator object for each PushTransport:
 * Google, RuStore or WebSocket. It holds no state and passes its arguments through unchanged, so
 * the coordinators do all the work. Both methods use exhaustive whens, so adding a transport value
 * forces a new branch in each.
 */
package ru.selnenor.data.push

import android.content.Context

import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport

/**
 * Maps [PushTransport] to its registration coordinator.
 */
object ParentPushTransportOps {

    /**
     * Returns whatever the chosen coordinator's ensureRegistered returns; forceRefresh is passed
     * through untouched.
     */
    suspend fun register(
        transport: PushTransport,
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
        forceRefresh: Boolean,
    ): Boolean =
        when (transport) {
            PushTransport.GOOGLE -> ParentGooglePushCoordinator.ensureRegistered(
                context,
                tokenManager,
                authApi,
                log,
                forceRefresh,
            )
            PushTransport.RUSTORE -> ParentRuStorePushCoordinator.ensureRegistered(
                context,
                tokenManager,
                authApi,
                log,
                forceRefresh,
            )
            PushTransport.WEBSOCKET -> ParentWebSocketPushCoordinator.ensureRegistered(
                context,
                tokenManager,
                authApi,
                log,
                forceRefresh,
            )
        }

    /**
     * Revokes only the registration for the given transport; registrations on other transports are
     * not revoked here.
     */
    suspend fun revoke(
        transport: PushTransport,
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
    ) {
        when (transport) {
            PushTransport.GOOGLE -> ParentGooglePushCoordinator.revokeCurrentRegistration(
                context,
                tokenManager,
                authApi,
                log,
            )
            PushTransport.RUSTORE -> ParentRuStorePushCoordinator.revokeCurrentRegistration(
                context,
                tokenManager,
                authApi,
                log,
            )
            PushTransport.WEBSOCKET -> ParentWebSocketPushCoordinator.revokeCurrentRegistration(
                context,
                tokenManager,
                authApi,
                log,
            )
        }
    }
}
