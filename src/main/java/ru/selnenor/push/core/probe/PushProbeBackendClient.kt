package ru.selnenor.push.core.probe

/**
 * Клиент push probe на бэкенд.
 */
interface PushProbeBackendClient {

    /**
     * Заказать probe через транспорт [transport].
     */
    suspend fun requestProbe(
        deviceId: String,
        transport: String,
    ): PushProbeStart

    /**
     * Отчёт о результате пробы.
     * [downgradeTo] — транспорт, на который клиент решил откатиться, либо null.
     * [latencyMs] — null при таймауте.
     */
    suspend fun reportProbeResult(
        probeId: String,
        deviceId: String,
        transport: String,
        received: Boolean,
        latencyMs: Long?,
        downgradeTo: String?,
    )
}
