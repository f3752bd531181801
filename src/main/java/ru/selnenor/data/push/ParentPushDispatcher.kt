package ru.selnenor.data.push

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.selection.PushTransportPreferenceStore
import ru.selnenor.push.core.selection.PushTransportSelection
import ru.selnenor.push.core.websocket.WebSocketPushForegroundService
import ru.selnenor.push.core.worker.PushFcmRetryWorker

/**
 * Single entry point for parent-side push registration and logout revoke.
 *
 * The dispatcher forks behavior on the stored [PushTransportSelection].
 * Until onboarding has been completed the register call is a no-op.
 *
 * Transport routing:
 *  - [PushTransport.GOOGLE] routes registration through
 *    [ParentGooglePushCoordinator].
 *  - [PushTransport.RUSTORE] routes registration through
 *    [ParentRuStorePushCoordinator].
 *  - [PushTransport.WEBSOCKET] routes registration through
 *    [ParentWebSocketPushCoordinator].
 *
 * Retry workers are scheduled only after a failed registration and
 * cancelled after a successful one.
 */
object ParentPushDispatcher {

    private const val TAG = "PushDispatcher"

    /**
     * Process-scoped fuse: the "registration skipped" line is marked for
     * on-device logging only once per process. Never persisted.
     */
    private val skipLoggedThisProcess = AtomicBoolean(false)

    /**
     * Reads the onboarding-completed flag from the parent preference store.
     */
    suspend fun isTransportChosen(context: Context): Boolean {
        return ParentPushTransportPreferenceStore(context.applicationContext).isOnboardingCompleted()
    }

    /**
     * Dispatch parent-side push registration for the currently selected
     * transport. Never prompts the user.
     *
     * Order:
     *  1. Run the transport-specific coordinator registration.
     *  2. Reconcile the transport-specific retry worker (Google / RuStore)
     *     based on the registration outcome.
     *  3. Reconcile the WebSocket foreground service and hand the outcome
     *     to [ParentPushFailoverManager].
     *
     * If onboarding has not been completed the call only logs and returns.
     */
    suspend fun ensureRegisteredForSelected(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
        preferenceStore: PushTransportPreferenceStore,
        forceRefresh: Boolean = false,
        tokenOverride: String? = null,
    ) {
        // Only this store's onboarding flag gates registration; the check runs before any
        // transport is resolved, so skipping never persists a guessed selection.
        if (!preferenceStore.isOnboardingCompleted()) {
            // Only the first skip line in this process is flagged "Y".
            val firstInProcess = skipLoggedThisProcess.compareAndSet(false, true)
            log.iNow(
                TAG,
                "event=push_dispatcher_register_skipped reason=transport_not_chosen",
                sendToServer = if (firstInProcess) "Y" else "N"
            )
            return
        }
        // This may probe the device and store a guessed transport when nothing is selected yet.
        val transport = resolveSelectedTransport(context, preferenceStore)
        log.iNow(
            TAG,
            "event=push_dispatcher_register transport=${transport.wireName} force=$forceRefresh",
            sendToServer = "Y"
        )
        // As an expression without an else branch, this when must cover every PushTransport value,
        // so adding a transport fails to compile until it is routed here.
        val ready = when (transport) {
            PushTransport.GOOGLE -> {
                val ok = ParentGooglePushCoordinator.ensureRegistered(
                    context = context,
                    tokenManager = tokenManager,
                    authApi = authApi,
                    log = log,
                    forceRefresh = forceRefresh,
                    tokenOverride = tokenOverride
                )
                // Cancel the Google retry job on success, schedule it on failure.
                reconcileGoogleRetryWorker(context, ok, log)
                ok
            }
            PushTransport.RUSTORE -> {
                val ok = ParentRuStorePushCoordinator.ensureRegistered(
                    context = context,
                    tokenManager = tokenManager,
                    authApi = authApi,
                    log = log,
                    forceRefresh = forceRefresh,
                    tokenOverride = tokenOverride
                )
                reconcileRuStoreRetryWorker(context, ok, log)
                ok
            }
            // The coordinator's own result becomes ready; no retry worker is reconciled for this
            // transport.
            PushTransport.WEBSOCKET -> {
                // No FCM / RuStore retry job for WebSocket mode.
                ParentWebSocketPushCoordinator.ensureRegistered(
                    context = context,
                    tokenManager = tokenManager,
                    authApi = authApi,
                    log = log,
                    forceRefresh = forceRefresh
                )
            }
        }
        // This runs for every transport and before failover, so the foreground service matches the
        // selection before the failover manager acts.
        WebSocketPushForegroundService.reconcile(context)
        // The failover manager always runs, even after a failed registration, and receives that
        // outcome as registrationReady.
        ParentPushFailoverManager.afterRegistration(
            context = context,
            tokenManager = tokenManager,
            authApi = authApi,
            log = log,
            preferenceStore = preferenceStore,
            transport = transport,
            registrationOk = ready
        )
    }

    /**
     * Cancels the Google retry worker after a successful registration;
     * otherwise schedules a one-time and a periodic retry.
     */
    fun reconcileGoogleRetryWorker(
        context: Context,
        ok: Boolean,
        log: LogCollector,
    ) {
        if (ok) {
            PushFcmRetryWorker.cancel(context)
            return
        }
        // On failure, both a one-time retry and a periodic retry are scheduled.
        PushFcmRetryWorker.scheduleOneTime(context)
        PushFcmRetryWorker.schedule(context)
        log.iNow(
            TAG,
            "event=push_fcm_retry_scheduled reason=registration_failed",
            sendToServer = "Y"
        )
    }

    fun reconcileRuStoreRetryWorker(
        context: Context,
        ok: Boolean,
        log: LogCollector,
    ) {
        if (ok) {
            // The "rustore" argument is passed to cancel and to both schedule calls, while the
            // Google calls omit it.
            PushFcmRetryWorker.cancel(context, "rustore")
            return
        }
        PushFcmRetryWorker.scheduleOneTime(context, "rustore")
        PushFcmRetryWorker.schedule(context, "rustore")
        log.iNow(
            TAG,
            "event=push_rustore_retry_scheduled reason=registration_failed",
            sendToServer = "Y"
        )
    }

    /**
     * Tear down every transport surface on logout. Unlike
     * [ensureRegisteredForSelected] this runs regardless of the stored
     * selection. A failure in one transport does not stop the others.
     */
    suspend fun revokeAll(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector
    ) {
        log.iNow(TAG, "event=push_dispatcher_revoke reason=logout", sendToServer = "Y")
        // Each revoke has its own try, so an exception in one transport still lets the later ones
        // run.
        try {
            ParentGooglePushCoordinator.revokeCurrentRegistration(
                context, tokenManager, authApi, log
            )
        } catch (e: Throwable) {
            log.w(TAG, "event=push_dispatcher_revoke_google_failed type=${e.javaClass.simpleName}")
        }
        try {
            ParentRuStorePushCoordinator.revokeCurrentRegistration(
                context, tokenManager, authApi, log
            )
        } catch (e: Throwable) {
            log.w(TAG, "event=push_dispatcher_revoke_rustore_failed type=${e.javaClass.simpleName}")
        }
        try {
            ParentWebSocketPushCoordinator.revokeCurrentRegistration(
                context, tokenManager, authApi, log
            )
        } catch (e: Throwable) {
            log.w(TAG, "event=push_dispatcher_revoke_websocket_failed type=${e.javaClass.simpleName}")
        }
        // This sits outside the try blocks, so the service is stopped even when every revoke
        // failed.
        WebSocketPushForegroundService.stopNow(context)
    }

    /**
     * Returns the stored transport; if none is stored, guesses one from the
     * device capabilities and persists it.
     */
    internal suspend fun resolveSelectedTransport(
        context: Context,
        preferenceStore: PushTransportPreferenceStore,
    ): PushTransport {
        // Any selection that is not Selected yields null here and falls through to the probe.
        val selected = (preferenceStore.getSelection() as? PushTransportSelection.Selected)?.transport
        val defaultTransport = PushTransport.RUSTORE
        // A stored selection always wins over the device probe.
        if (selected != null) return selected

        val inferred = ParentPushCapabilityProbe.quickTransportGuess(context)
        // The guess is persisted, so later calls return it without probing again.
        preferenceStore.setSelected(inferred)
        return inferred
    }
}
