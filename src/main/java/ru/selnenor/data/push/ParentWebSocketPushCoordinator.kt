/*
 * Registers or revokes the parent app's WebSocket push subscription, then brings the WebSocket
 * foreground service into line. Each public call builds a new PushRegistrationFlow from
 * TokenManager-backed storage and identity adapters and an AuthApi backend client. It runs one
 * operation on that flow and calls WebSocketPushForegroundService.reconcile only after the
 * operation returns.
 */
package ru.selnenor.data.push

import android.content.Context
import ru.selnenor.data.BackendUrlSetting
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.flow.PushRegistrationFlow
import ru.selnenor.push.core.websocket.WebSocketPushConnector
import ru.selnenor.push.core.websocket.WebSocketPushForegroundService

internal object ParentWebSocketPushCoordinator {
    /**
     * reconcile runs whether registration succeeded or not, and the flow's Boolean result is
     * returned unchanged.
     */
    suspend fun ensureRegistered(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
        forceRefresh: Boolean = false,
    ): Boolean {
        // A new flow is built per call, so this object holds no flow state between calls.
        val flow = buildFlow(tokenManager, authApi, log)
        val registered = flow.ensureRegistered(forceRefresh = forceRefresh)
        WebSocketPushForegroundService.reconcile(context)
        return registered
    }

    suspend fun revokeCurrentRegistration(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
    ) {
        buildFlow(tokenManager, authApi, log).revokeCurrentRegistration()
        WebSocketPushForegroundService.reconcile(context)
    }

    private fun buildFlow(
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
    ): PushRegistrationFlow {
        // Log lines carry TAG, and settings are always stored through the WebSocket-specific
        // TokenManager store.
        return WebSocketPushConnector.buildFlow(
            appVariant = PushAppVariant.PARENT,
            logSink = PushLogCollectorSink(tag = TAG, delegate = log),
            identity = ParentPushIdentityProvider(tokenManager),
            store = TokenManagerWebSocketPushStore(tokenManager),
            backend = ParentPushBackendClient(authApi),
            baseUrl = BackendUrlSetting.resolve("https://upush.example"),
        )
    }

    private const val TAG = "WsPushParent"
}
