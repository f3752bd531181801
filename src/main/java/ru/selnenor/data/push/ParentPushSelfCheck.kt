/*
 * Runs a push self-check for one transport on the IO dispatcher, logging a start line and a done
 * line around it. A fresh PushSelfCheckRunner is built on each call from injected dependencies and
 * is handed the caller's progress callback. A successful result is reported to
 * ParentPushFailoverManager before the result is returned.
 */
package ru.selnenor.data.push

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.permissions.AppPermissions
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.probe.PushSelfCheckRunner
import ru.selnenor.push.core.selection.PushCapabilityProbe

/**
 * Runs the parent-side push self-check for a transport and logs its outcome.
 */
@Singleton
class ParentPushSelfCheck @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenManager: TokenManager,
    private val authApi: AuthApi,
    private val log: LogCollector,
    private val capabilityProbe: PushCapabilityProbe
) {
    suspend fun run(
        transport: PushTransport,
        onProgress: (List<PushSelfCheckRunner.StepState>) -> Unit
    ): PushSelfCheckRunner.Result = withContext(Dispatchers.IO) {
        // Measures the whole call for the done line's ms field, separately from the runner's own
        // latencyMs.
        val startedAt = System.currentTimeMillis()
        log.iNow(TAG, "event=push_self_check_started transport=${transport.wireName}", "Y")
        // Permission, registration and device id are passed as lambdas, so the runner decides when
        // to read them; registration always passes forceRefresh = true.
        val runner = PushSelfCheckRunner(
            probe = capabilityProbe,
            notificationsGranted = { AppPermissions.hasNotifications(context) },
            register = { target -> ParentPushTransportOps.register(target, context, tokenManager, authApi, log, forceRefresh = true) },
            backend = ParentPushBackendClient(authApi),
            deviceId = { ParentPushIdentityProvider(tokenManager).deviceId() },
            logSink = PushLogCollectorSink(TAG, log)
        )

        // onProgress is forwarded unchanged, so it may be invoked off the main thread.
        val result = runner.run(transport = transport, onProgress = onProgress)
        // Only success is reported to the failover manager; a failed check leaves it untouched.
        if (result.success) {
            ParentPushFailoverManager.noteManualProbeSuccess(context, transport)
        }
        // A null latencyMs is logged as -1.
        log.iNow(
            TAG,
            "event=push_self_check_done transport=${transport.wireName} ok=${result.success} latency_ms=${result.latencyMs ?: -1L} ms=${System.currentTimeMillis() - startedAt} build_marker=$BUILD_MARKER",
            "Y"
        )
        result
    }

    companion object {
        private const val TAG = "PushSelfCheck"
        private const val BUILD_MARKER = "2026-08-02-pushsetup-r2"
    }
}
