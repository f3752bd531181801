package ru.selnenor.data.push

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.selection.PushTransportPreferenceStore
import ru.selnenor.push.core.worker.PushFcmRetryWorker

/**
 * Carries out a transport change chosen on the onboarding screen, off the caller's scope so it
 * outlives the screen: revokes what is no longer used, then registers the stored choice.
 */
@Singleton
class ParentPushTransportSwitcher @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenManager: TokenManager,
    private val authApi: AuthApi,
    private val log: LogCollector,
    private val preferenceStore: PushTransportPreferenceStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Revokes [oldTransport] (when it differs from [transport]) and every stray, then registers
     * the stored selection with a forced refresh. The selection itself is saved by the caller
     * before this is called.
     */
    fun switchInBackground(
        transport: PushTransport,
        oldTransport: PushTransport?,
        strays: List<PushTransport>,
    ) {
        val toRevoke = (listOfNotNull(oldTransport) + strays).filter { it != transport }.distinct()
        log.iNow(
            TAG,
            "event=push_transport_switch to=${transport.wireName} from=${oldTransport?.wireName ?: "none"} " +
                "revoke=${toRevoke.joinToString(",") { it.wireName }.ifEmpty { "none" }}",
            "Y",
        )
        scope.launch {
            toRevoke.forEach { revoke(it) }
            runCatching {
                ParentPushDispatcher.ensureRegisteredForSelected(
                    context = context,
                    tokenManager = tokenManager,
                    authApi = authApi,
                    log = log,
                    preferenceStore = preferenceStore,
                    forceRefresh = true,
                )
            }.onFailure {
                log.w(TAG, "event=push_transport_switch_register_failed type=${it.javaClass.simpleName}", "Y")
            }
        }
    }

    /** Revokes a registration made only for a check, in the background. */
    fun revokeInBackground(transport: PushTransport) {
        scope.launch { revoke(transport) }
    }

    private suspend fun revoke(transport: PushTransport) {
        // A revoked provider transport no longer needs its retry worker.
        when (transport) {
            PushTransport.GOOGLE -> PushFcmRetryWorker.cancel(context)
            PushTransport.RUSTORE -> PushFcmRetryWorker.cancel(context, PushFcmRetryWorker.TRANSPORT_RUSTORE)
            PushTransport.WEBSOCKET -> Unit
        }
        runCatching { ParentPushTransportOps.revoke(transport, context, tokenManager, authApi, log) }
            .onSuccess { log.i(TAG, "event=push_transport_switch_revoked transport=${transport.wireName}") }
            .onFailure {
                log.w(
                    TAG,
                    "event=push_transport_switch_revoke_failed transport=${transport.wireName} " +
                        "type=${it.javaClass.simpleName}",
                    "Y",
                )
            }
    }

    private companion object {
        const val TAG = "PushTransportSwitch"
    }
}
