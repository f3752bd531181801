package ru.selnenor.push.core.probe

/**
 * Результат запроса probe. [dispatched] = бэкенд отдал push нужным
 * транспортом (иначе ждать нет смысла).
 */
data class PushProbeStart(
    val probeId: String,
    val dispatched: Boolean,
    val reason: String? = null, // код ошибки бэкенда, если dispatched=false
)
