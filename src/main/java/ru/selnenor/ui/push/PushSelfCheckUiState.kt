package ru.selnenor.ui.push

import ru.selnenor.push.core.probe.PushSelfCheckRunner
import ru.selnenor.push.core.selection.PushProviderAvailability

data class PushSelfCheckUiState(
    val phase: Phase = Phase.IDLE,
    val steps: List<PushSelfCheckRunner.StepState> = emptyList(),
    val hostAvailability: PushProviderAvailability? = null,
    /** Задержка доставки (мс); null, пока не измерена. */
    val latencyMs: Long? = null,
    /** true, если доставка не пришла за таймаут. */
    val deliveryTimedOut: Boolean = false,
) {
    /**
     * Derived from phase rather than stored, so running and passed can never contradict the
     * current phase.
     */
    val running: Boolean get() = phase == Phase.RUNNING
    val passed: Boolean get() = phase == Phase.SUCCESS

    enum class Phase { IDLE, RUNNING, SUCCESS, FAILED }
}
