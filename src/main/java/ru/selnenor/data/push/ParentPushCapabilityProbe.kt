package ru.selnenor.data.push

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.selection.PushCapabilityProbe
import ru.selnenor.push.core.selection.PushProviderAvailability
import ru.selnenor.push.rustore.RuStoreAvailabilityChecker

/**
 * Checks the providers on this device: Google Play services for [PushTransport.GOOGLE], the
 * RuStore SDK (with a package fallback) for [PushTransport.RUSTORE]. WebSocket needs no provider
 * and is always [PushProviderAvailability.AVAILABLE].
 */
class ParentPushCapabilityProbe(
    context: Context,
    private val log: LogCollector,
) : PushCapabilityProbe {
    private val appContext = context.applicationContext

    override suspend fun probe(transport: PushTransport): PushProviderAvailability {
        val status = when (transport) {
            PushTransport.GOOGLE -> googleAvailability(appContext)
            PushTransport.RUSTORE -> RuStoreAvailabilityChecker.check(
                context = appContext,
                projectId = ParentRuStorePushCoordinator.projectId(appContext),
                testMode = ParentRuStorePushCoordinator.TEST_MODE,
                logSink = PushLogCollectorSink(TAG, log),
            )
            PushTransport.WEBSOCKET -> PushProviderAvailability.AVAILABLE
        }
        log.i(TAG, "event=push_capability_probed transport=${transport.wireName} status=${status.name.lowercase()}")
        return status
    }

    companion object {
        private const val TAG = "PushCapabilityProbe"

        /**
         * Fast guess without asking the RuStore SDK: Google when Play services are ready, else
         * RuStore when one of its host apps is installed, else WebSocket.
         */
        fun quickTransportGuess(context: Context): PushTransport =
            when {
                googleAvailability(context) == PushProviderAvailability.AVAILABLE -> PushTransport.GOOGLE
                RuStoreAvailabilityChecker.isHostAppInstalled(context) -> PushTransport.RUSTORE
                else -> PushTransport.WEBSOCKET
            }

        /**
         * Maps the Play services check: missing, invalid or disabled services are
         * [PushProviderAvailability.NOT_INSTALLED], a required sign-in is
         * [PushProviderAvailability.NOT_AUTHORIZED], and anything else that is not a success
         * (update needed, updating, a failing check) is [PushProviderAvailability.UNKNOWN].
         */
        internal fun googleAvailability(context: Context): PushProviderAvailability {
            val code = runCatching {
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            }.getOrNull() ?: return PushProviderAvailability.UNKNOWN
            return when (code) {
                ConnectionResult.SUCCESS -> PushProviderAvailability.AVAILABLE
                ConnectionResult.SERVICE_MISSING,
                ConnectionResult.SERVICE_INVALID,
                ConnectionResult.SERVICE_DISABLED -> PushProviderAvailability.NOT_INSTALLED
                ConnectionResult.SIGN_IN_REQUIRED -> PushProviderAvailability.NOT_AUTHORIZED
                else -> PushProviderAvailability.UNKNOWN
            }
        }
    }
}
