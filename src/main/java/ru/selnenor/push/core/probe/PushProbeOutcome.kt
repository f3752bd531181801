package ru.selnenor.push.core.probe

/**
 * Исход реального проверочного push'а.
 *
 * Sealed, чтобы вызывающий код обрабатывал все ветки.
 */
sealed class PushProbeOutcome {

    /** Probe пришёл за отведённое время. */
    data class Received(
        val probeId: String,
        val latencyMs: Long,
    ) : PushProbeOutcome()

    /** За отведённое время probe так и не пришёл на клиент. */
    data class Timeout(
        val probeId: String,
    ) : PushProbeOutcome()

    /** Бэкенд не смог доставить probe нужным транспортом. */
    data class DispatchFailed(
        val probeId: String?,
        val reason: String?,
    ) : PushProbeOutcome()

    /** Не удалось даже заказать probe. */
    data object RequestFailed : PushProbeOutcome()
}
