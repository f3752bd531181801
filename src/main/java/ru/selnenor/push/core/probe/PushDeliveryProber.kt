package ru.selnenor.push.core.probe

import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.PushTransport

/**
 * Клиентский прогон реальной пробы.
 *
 * Заказывает у бэкенда probe через транспорт, затем ждёт, пришёл ли он
 * (через [PushProbeTracker]).
 *
 * Ничего не рисует и не показывается. Результат — [PushProbeOutcome].
 */
object PushDeliveryProber {

    /** Таймаут ожидания входящего probe по умолчанию. */
    const val DEFAULT_TIMEOUT_MS: Long = 25_000L

    /**
     * Worst case lasts the request time plus timeoutMs, which is 25 s by default.
     */
    suspend fun run(
        backend: PushProbeBackendClient,
        deviceId: String,
        transport: PushTransport,
        logSink: PushLogSink? = null,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    ): PushProbeOutcome {
        // Taken before the request, so latencyMs covers the backend round trip as well as
        // delivery.
        val startedAt = System.currentTimeMillis()

        // 1. Заказать probe у бэкенда через нужный транспорт. Любая ошибка
        //    запроса даёт RequestFailed.
        val start = runCatching { backend.requestProbe(deviceId, transport.wireName) }.getOrNull()
            ?: return PushProbeOutcome.RequestFailed
        logSink?.info("push_probe_requested", mapOf(
            "probe_id" to start.probeId,
            "transport" to transport.wireName,
            "dispatched" to start.dispatched.toString(),
        ))

        // Without dispatch no push will arrive, so waiting would only use up the full timeout.
        if (!start.dispatched) {
            return PushProbeOutcome.DispatchFailed(start.probeId, start.reason)
        }

        // 2. Ждём приземления probe в трекере.
        val received = PushProbeTracker.await(start.probeId, timeoutMs)

        return if (received) {
            // Counted from startedAt: a 300 ms request plus arrival 1200 ms later gives 1500.
            val latencyMs = System.currentTimeMillis() - startedAt
            logSink?.info("push_probe_received", mapOf(
                "probe_id" to start.probeId,
                "transport" to transport.wireName,
                "latency_ms" to latencyMs.toString(),
            ))
            PushProbeOutcome.Received(start.probeId, latencyMs)
        } else {
            logSink?.warn("push_probe_timeout", mapOf(
                "probe_id" to start.probeId,
                "transport" to transport.wireName,
                "timeout_ms" to timeoutMs.toString(),
            ))
            PushProbeOutcome.Timeout(start.probeId)
        }
    }
}
