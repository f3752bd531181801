/*
 * Keeps the parent device's push transport working by checking it in the background and switching
 * to another transport when it fails. Both public entry points go through launchChain, which
 * allows only one chain at a time per process and runs it on an IO coroutine once onboarding is
 * done. runChain loops: it downgrades on a failed registration, then checks local provider
 * availability, then runs a throttled delivery probe. Each downgrade picks the next transport,
 * saves it, revokes the old one and registers the new one. Failure counters and attempt times are
 * kept per transport in a private SharedPreferences file, shared by runChain, availabilityGate and
 * noteManualProbeSuccess.
 */
package ru.selnenor.data.push

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.probe.PushDeliveryProber
import ru.selnenor.push.core.probe.PushProbeOutcome
import ru.selnenor.push.core.selection.PushProviderAvailability
import ru.selnenor.push.core.selection.PushTransportPreferenceStore
import ru.selnenor.push.core.selection.PushTransportRecommendation
import ru.selnenor.push.core.selection.PushTransportSelection
import ru.selnenor.push.core.websocket.WebSocketPushForegroundService
import ru.selnenor.push.core.worker.PushFcmRetryWorker

/**
 * Автоматический failover push-транспорта: проверяет доступность выбранного транспорта,
 * проводит probe доставки и при неудаче переключает устройство на следующий транспорт
 * по [PushTransportRecommendation.nextAfter].
 *
 * Одновременно выполняется не больше одной цепочки ([running]). Понижение по probe требует
 * [FAILS_BEFORE_DOWNGRADE] неудач подряд.
 */
object ParentPushFailoverManager {

    private const val TAG = "PushFailover"
    private const val PREFS_NAME = "push_failover"
    private const val PROBE_RETRY_INTERVAL_MS = 60L * 60L * 1000L        // 1 ч после неудачи
    private const val PROBE_MIN_INTERVAL_MS = 24L * 60L * 60L * 1000L    // рутинная проверка раз в 24 ч
    /**
     * Compared with the per-transport failure counter after it has been incremented, so the second
     * Timeout or DispatchFailed in a row triggers the switch.
     */
    private const val FAILS_BEFORE_DOWNGRADE = 2
    private const val AVAILABILITY_GATE_MIN_INTERVAL_MS = 5L * 60L * 1000L  // минимальный интервал проверки доступности
    private const val USER_CHOICE_GRACE_MS = 15L * 60L * 1000L               // после выбора пользователя гейт доступности не запускается

    /**
     * SupervisorJob keeps the scope usable after a chain fails, so later calls can still launch
     * new chains.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set before launching and cleared only in launchChain's finally block, so it covers the whole
     * chain, including its early returns.
     */
    private val running = AtomicBoolean(false)
    // Первая проверка доступности в процессе выполняется без учёта троттлинга.
    private val gatedInProcess = AtomicBoolean(false)

    /**
     * Запускает цепочку failover после регистрации транспорта [transport];
     * [registrationOk] — успешна ли была регистрация.
     */
    fun afterRegistration(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
        preferenceStore: PushTransportPreferenceStore,
        transport: PushTransport,
        registrationOk: Boolean,
    ) {
        // The transport is passed as a lambda because launchChain resolves it inside the
        // coroutine, after the running and onboarding checks.
        launchChain(
            context = context,
            tokenManager = tokenManager,
            authApi = authApi,
            log = log,
            preferenceStore = preferenceStore,
            probeRegistrationOk = registrationOk,
        ) { transport }
    }

    /**
     * Отмечает успешный ручной probe транспорта: обнуляет счётчик неудач
     * и запоминает время последней попытки.
     */
    fun noteManualProbeSuccess(context: Context, transport: PushTransport) {
        // Writes to the same keys runChain reads. A zero counter selects the 24-hour interval, and
        // the fresh attempt time postpones the next automatic probe of this transport.
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putInt(failsKey(transport), 0)
            .putLong(lastAttemptKey(transport), System.currentTimeMillis())
            .apply()
    }

    /**
     * Keys are built from wireName, so each transport keeps its own counter and attempt time.
     */
    private fun failsKey(transport: PushTransport) = "probe_fails_${transport.wireName}"
    private fun lastAttemptKey(transport: PushTransport) = "probe_last_attempt_${transport.wireName}"

    /**
     * Проверяет текущий выбранный транспорт; регистрация при этом считается успешной.
     */
    fun ensureSelectedTransportAlive(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
        preferenceStore: PushTransportPreferenceStore,
    ) {
        launchChain(
            context = context,
            tokenManager = tokenManager,
            authApi = authApi,
            log = log,
            preferenceStore = preferenceStore,
            probeRegistrationOk = true,
        ) {
            // Resolved inside the coroutine, so the selection is read when the chain actually
            // starts.
            ParentPushDispatcher.resolveSelectedTransport(context.applicationContext, preferenceStore)
        }
    }

    private fun launchChain(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
        preferenceStore: PushTransportPreferenceStore,
        probeRegistrationOk: Boolean,
        resolveTransport: suspend () -> PushTransport,
    ) {
        val appContext = context.applicationContext
        // A call made while a chain is running is dropped, not queued. Its transport and
        // registration result are lost.
        if (!running.compareAndSet(false, true)) return
        scope.launch {
            try {
                // Returning here still runs the finally block, so the flag is released.
                if (!preferenceStore.isOnboardingCompleted()) return@launch
                runChain(
                    context = appContext,
                    tokenManager = tokenManager,
                    authApi = authApi,
                    log = log,
                    preferenceStore = preferenceStore,
                    initialTransport = resolveTransport(),
                    initialRegistrationOk = probeRegistrationOk,
                )
            } catch (t: Exception) {
                // Only the exception class name is logged. The chain simply ends and can be
                // started again by the next call.
                log.w(TAG, "event=push_failover_cycle_failed type=${t.javaClass.simpleName}")
            } finally {
                running.set(false)
            }
        }
    }

    private suspend fun runChain(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
        preferenceStore: PushTransportPreferenceStore,
        initialTransport: PushTransport,
        initialRegistrationOk: Boolean,
    ) {
        // Без токена доступа цепочку не запускаем.
        tokenManager.getAccessTokenSync() ?: return

        // The same prefs instance is passed to availabilityGate, so gate timestamps and probe
        // counters share one file.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val backendClient = ParentPushBackendClient(authApi)
        val sink = PushLogCollectorSink(TAG, log)
        val deviceId = ParentPushIdentityProvider(tokenManager).deviceId()

        var transport = initialTransport
        var registrationOk = initialRegistrationOk
        // Момент явного выбора транспорта пользователем (0, если выбор не явный).
        val userSelectedAtMs = (preferenceStore.getSelection() as? PushTransportSelection.Selected)?.selectedAtEpochMs ?: 0L

        // После первого переключения гейт и probe выполняются без учёта троттлинга.
        var downgraded = false
        // Each pass either returns or switches to a transport from nextTransport and continues.
        // The loop stops when a probe succeeds or is throttled, or when no next transport exists.
        while (true) {
            // This branch runs on the entry registration result and after every switchTo. After a
            // downgrade, a failed registration moves straight on without checking the provider.
            if (!registrationOk) {
                // Регистрация не удалась: если провайдер исходного транспорта доступен, ничего не меняем.
                if (!downgraded &&
                    ParentPushCapabilityProbe(context, log).probe().statusOf(transport) == PushProviderAvailability.AVAILABLE
                ) {
                    return
                }
                // If the device offers nothing after this transport, the chain stops and the
                // failed transport stays selected.
                val next = nextTransport(context, log, transport) ?: return
                // Before any downgrade, reaching this point means the provider was not AVAILABLE.
                // After one, the new transport's registration itself failed.
                val reason = if (downgraded) "register_failed" else "provider_unavailable"
                log.iNow(TAG, "event=push_transport_downgrade from=${transport.wireName} to=${next.wireName} reason=$reason", "Y")
                registrationOk = switchTo(context, tokenManager, authApi, log, preferenceStore, transport, next)
                transport = next
                downgraded = true
                continue
            }

            // Вскоре после выбора пользователя проверка доступности пропускается, probe — нет.
            val now = System.currentTimeMillis()
            // Example: a choice made 10 minutes ago gives 600000 < 900000, so the gate is skipped.
            // With no explicit choice, userSelectedAtMs is 0, so the difference is huge and the
            // gate runs.
            val gate = if (!downgraded && now - userSelectedAtMs < USER_CHOICE_GRACE_MS) {
                null
            } else {
                // forceGate makes the availability check run on every transport reached after a
                // switch.
                availabilityGate(context, log, prefs, transport, now, forceGate = downgraded)
            }
            if (gate != null) {
                log.iNow(TAG, "event=push_transport_downgrade from=${transport.wireName} to=${gate.wireName} reason=provider_gone", "Y")
                registrationOk = switchTo(context, tokenManager, authApi, log, preferenceStore, transport, gate)
                transport = gate
                downgraded = true
                continue
            }

            // После неудачи следующий probe через час, иначе раз в сутки.
            val lastKey = lastAttemptKey(transport)
            val failsKey = failsKey(transport)
            // Example: with one recorded failure the interval is 1 hour. If the last attempt was
            // 30 minutes ago, 1800000 < 3600000 and the chain returns without probing.
            val intervalMs = if (prefs.getInt(failsKey, 0) > 0) PROBE_RETRY_INTERVAL_MS else PROBE_MIN_INTERVAL_MS
            if (!downgraded && now - prefs.getLong(lastKey, 0L) < intervalMs) return // уже проверяли недавно — тихо
            // The attempt time is stored before the probe, so a RequestFailed outcome still delays
            // the next probe by the full interval.
            prefs.edit().putLong(lastKey, now).apply()

            when (val outcome = PushDeliveryProber.run(backendClient, deviceId, transport, sink)) {
                is PushProbeOutcome.Received -> {
                    // A success clears the counter, so the next routine probe of this transport
                    // waits 24 hours again.
                    prefs.edit().putInt(failsKey, 0).apply()
                    backendClient.reportProbeResult(
                        probeId = outcome.probeId,
                        deviceId = deviceId,
                        transport = transport.wireName,
                        received = true,
                        latencyMs = outcome.latencyMs,
                        downgradeTo = null,
                    )
                    return
                }
                // Запрос probe не удался — неудачу не засчитываем.
                PushProbeOutcome.RequestFailed -> return
                is PushProbeOutcome.Timeout, is PushProbeOutcome.DispatchFailed -> {
                    // Example: the first failure stores 1, which is below 2, so next is null and
                    // the chain returns. Once an hour has passed, the next failure stores 2 and a
                    // downgrade is attempted.
                    val repeatedFailure = prefs.getInt(failsKey, 0) + 1
                    prefs.edit().putInt(failsKey, repeatedFailure).apply()
                    // Both failure outcomes carry a probeId. Only these two types reach this
                    // branch.
                    val originalProbeId = (outcome as? PushProbeOutcome.Timeout)?.probeId
                        ?: (outcome as? PushProbeOutcome.DispatchFailed)?.probeId
                    // Even after reaching the threshold, next can be null, and then the counter
                    // keeps growing with each failure.
                    val next = if (repeatedFailure >= FAILS_BEFORE_DOWNGRADE) {
                        nextTransport(context, log, transport)
                    } else {
                        null
                    }
                    // Отчёт отправляется только при известном идентификаторе probe.
                    if (originalProbeId != null) {
                        backendClient.reportProbeResult(
                            probeId = originalProbeId,
                            deviceId = deviceId,
                            transport = transport.wireName,
                            received = false,
                            latencyMs = null,
                            downgradeTo = next?.wireName,
                        )
                    }
                    if (next == null) {
                        log.w(
                            TAG,
                            "event=push_probe_failed transport=${transport.wireName} " +
                                "fails=$repeatedFailure downgrade=none",
                            "Y",
                        )
                        return
                    }
                    log.iNow(TAG, "event=push_transport_downgrade from=${transport.wireName} to=${next.wireName} reason=probe_failed fails=$repeatedFailure", "Y")
                    // The counter of the transport being left is cleared, so if the device returns
                    // to it later, it starts with no failures.
                    prefs.edit().putInt(failsKey, 0).apply()
                    // With downgraded set, the next pass forces the availability gate and skips
                    // the probe throttle for the new transport.
                    registrationOk = switchTo(context, tokenManager, authApi, log, preferenceStore, transport, next)
                    transport = next
                    downgraded = true
                }
            }
        }
    }

    /**
     * Проверяет локальную доступность провайдера транспорта (не чаще
     * [AVAILABILITY_GATE_MIN_INTERVAL_MS], если не [forceGate]). Возвращает транспорт для
     * переключения, если провайдер не установлен или не авторизован, иначе null.
     */
    private suspend fun availabilityGate(
        context: Context,
        log: LogCollector,
        prefs: SharedPreferences,
        transport: PushTransport,
        nowMs: Long,
        forceGate: Boolean,
    ): PushTransport? {
        // WebSocket не зависит от внешнего провайдера.
        if (transport == PushTransport.WEBSOCKET) return null
        // Only the first call in the process gets true, which bypasses throttling once per process
        // for any transport.
        val justDowngraded = gatedInProcess.compareAndSet(false, true)
        val key = "avail_gate_last_${transport.wireName}"
        // Example: a check 3 minutes ago gives 180000 < 300000, so the gate is skipped unless
        // forced or first in the process.
        val throttled = nowMs - prefs.getLong(key, 0L) < AVAILABILITY_GATE_MIN_INTERVAL_MS
        if (!forceGate && !justDowngraded && throttled) return null
        // Время проверки сохраняется до обращения к провайдеру.
        prefs.edit().putLong(key, nowMs).apply()
        // Only the current transport's provider is probed here. The full report is taken in
        // nextTransport.
        val status = ParentPushCapabilityProbe(context, log).probe(transport)
        val notInstalled = status == PushProviderAvailability.NOT_INSTALLED
        val notAuthorized = status == PushProviderAvailability.NOT_AUTHORIZED
        log.i(
            TAG,
            "event=push_availability_gate transport=${transport.wireName} " +
                "status=${status.name.lowercase()}",
            if (notInstalled || notAuthorized) "Y" else "N",
        )
        // Only NOT_INSTALLED and NOT_AUTHORIZED cause a switch. Every other status keeps the
        // transport.
        if (!notInstalled && !notAuthorized) return null
        return nextTransport(context, log, transport)
    }

    /** Следующий транспорт после [from] по текущим возможностям устройства или null, если его нет. */
    private suspend fun nextTransport(
        context: Context,
        log: LogCollector,
        from: PushTransport,
    ): PushTransport? {
        // A fresh full capability report is taken on every call, so the choice reflects the device
        // as it is now.
        val report = ParentPushCapabilityProbe(context, log).probe()
        return PushTransportRecommendation.nextAfter(report, from)
    }

    /**
     * Сохраняет выбор [to], отзывает регистрацию [from] и регистрирует [to].
     * Возвращает успех регистрации; ошибка отзыва только логируется.
     */
    private suspend fun switchTo(
        context: Context,
        tokenManager: TokenManager,
        authApi: AuthApi,
        log: LogCollector,
        preferenceStore: PushTransportPreferenceStore,
        from: PushTransport,
        to: PushTransport,
    ): Boolean {
        // The selection is saved before revoking and registering, so `to` stays selected even if
        // its registration fails.
        preferenceStore.setSelected(to)
        // Отменяем отложенные повторы регистрации старого транспорта.
        when (from) {
            // RuStore retries use the same worker, cancelled with the "rustore" argument.
            PushTransport.GOOGLE -> PushFcmRetryWorker.cancel(context)
            PushTransport.RUSTORE -> PushFcmRetryWorker.cancel(context, "rustore")
            else -> Unit
        }
        // A failed revoke does not stop registration of the new transport.
        runCatching { ParentPushTransportOps.revoke(from, context, tokenManager, authApi, log) }
            .onFailure { log.w(TAG, "event=push_failover_revoke_failed transport=${from.wireName} type=${it.javaClass.simpleName}") }
        // An exception during registration counts as failure, which sends the loop into its
        // registration-failed branch.
        val registered = runCatching {
            ParentPushTransportOps.register(to, context, tokenManager, authApi, log, true)
        }.getOrDefault(false)
        // Called after every switch, whatever the registration result.
        WebSocketPushForegroundService.reconcile(context)
        return registered
    }
}
