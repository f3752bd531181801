/*
 * Runs a four-step push self-check for one transport: host app availability, notification
 * permission, token registration, then a round-trip delivery probe through PushDeliveryProber.
 * Before and after each step, onProgress receives a snapshot of all step states, and each finished
 * step is logged to the optional sink. Exceptions from the injected callbacks are caught and count
 * as negative answers. An unavailable host or a failed registration ends the run early.
 */
package ru.selnenor.push.core.probe

import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.selection.PushCapabilityProbe
import ru.selnenor.push.core.selection.PushProviderAvailability

class PushSelfCheckRunner(
    private val probe: PushCapabilityProbe,
    private val notificationsGranted: suspend () -> Boolean,
    private val register: suspend (PushTransport) -> Boolean,
    private val backend: PushProbeBackendClient,
    private val deviceId: suspend () -> String,
    private val logSink: PushLogSink? = null,
) {
    enum class Step { HOST_APP, NOTIFICATIONS, TOKEN, DELIVERY }

    enum class StepStatus { PENDING, RUNNING, OK, FAILED }

    data class StepState(val step: Step, val status: StepStatus)

    data class Result(
        val steps: List<StepState>,
        val success: Boolean,
        val hostAvailability: PushProviderAvailability,
        val latencyMs: Long?,
        val deliveryTimedOut: Boolean = false,
    )

    suspend fun run(
        transport: PushTransport,
        onProgress: (List<StepState>) -> Unit,
    ): Result {
        /**
         * Every step starts as PENDING, so steps skipped by an early return stay PENDING in the
         * Result.
         */
        val stepStatuses = Step.entries.associateWith { StepStatus.PENDING }.toMutableMap()

        fun emitProgress(step: Step, status: StepStatus) {
            stepStatuses[step] = status
            // Each call sends a fresh list of all four steps in enum order, not just the step that
            // changed.
            onProgress(Step.entries.map { StepState(it, stepStatuses.getValue(it)) })
        }

        fun buildResult(
            success: Boolean,
            availability: PushProviderAvailability,
            latencyMs: Long?,
            deliveryTimedOut: Boolean = false,
        ): Result = Result(
            steps = Step.entries.map { StepState(it, stepStatuses.getValue(it)) },
            success = success,
            hostAvailability = availability,
            latencyMs = latencyMs,
            deliveryTimedOut = deliveryTimedOut,
        )

        fun logStep(step: Step, ok: Boolean, vararg extra: Pair<String, String>) {
            logSink?.info(
                "push_self_check_step",
                mapOf(
                    "step" to step.name.lowercase(),
                    "ok" to ok.toString(),
                    "transport" to transport.wireName,
                ) + extra.toMap(),
            )
        }

        emitProgress(Step.HOST_APP, StepStatus.RUNNING)
        /**
         * A throwing probe maps to UNKNOWN, which fails this step just like any other value that
         * is not AVAILABLE.
         */
        val availability = runCatching { probe.probe(transport) }
            .getOrDefault(PushProviderAvailability.UNKNOWN)
        val hostOk = availability == PushProviderAvailability.AVAILABLE
        emitProgress(Step.HOST_APP, if (hostOk) StepStatus.OK else StepStatus.FAILED)
        logStep(Step.HOST_APP, hostOk, "availability" to availability.name.lowercase())

        // The notification permission is checked even when the host app is unavailable.
        emitProgress(Step.NOTIFICATIONS, StepStatus.RUNNING)
        val notificationsOk = runCatching { notificationsGranted() }.getOrDefault(false)
        emitProgress(Step.NOTIFICATIONS, if (notificationsOk) StepStatus.OK else StepStatus.FAILED)
        logStep(Step.NOTIFICATIONS, notificationsOk)
        /**
         * The return comes after the notification step so both of the first two steps are
         * reported. For example, host UNKNOWN with permission granted gives HOST_APP FAILED,
         * NOTIFICATIONS OK, TOKEN and DELIVERY PENDING, and success false.
         */
        if (!hostOk) return buildResult(false, availability, null)

        // Missing notification permission does not stop the check; it only fails the overall result.
        emitProgress(Step.TOKEN, StepStatus.RUNNING)
        /**
         * A throwing register callback is treated the same as a false return.
         */
        val tokenOk = runCatching { register(transport) }.getOrDefault(false)
        emitProgress(Step.TOKEN, if (tokenOk) StepStatus.OK else StepStatus.FAILED)
        logStep(Step.TOKEN, tokenOk)
        if (!tokenOk) return buildResult(false, availability, null)

        emitProgress(Step.DELIVERY, StepStatus.RUNNING)
        /**
         * If the deviceId callback throws, the empty string is used: the prober still runs with
         * it, but the result report below is skipped.
         */
        val currentDeviceId = runCatching { deviceId() }.getOrDefault("")
        val outcome = PushDeliveryProber.run(backend, currentDeviceId, transport, logSink)
        val deliveryOk = outcome is PushProbeOutcome.Received
        emitProgress(Step.DELIVERY, if (deliveryOk) StepStatus.OK else StepStatus.FAILED)
        logStep(Step.DELIVERY, deliveryOk, "outcome" to outcome::class.java.simpleName)

        /**
         * Only RequestFailed carries no probe id, so no report is sent for that outcome.
         */
        val probeId = when (outcome) {
            is PushProbeOutcome.Received -> outcome.probeId
            is PushProbeOutcome.Timeout -> outcome.probeId
            is PushProbeOutcome.DispatchFailed -> outcome.probeId
            PushProbeOutcome.RequestFailed -> null
        }
        val latencyMs = (outcome as? PushProbeOutcome.Received)?.latencyMs
        /**
         * For example, Received with permission denied gives DELIVERY OK and a latency value, but
         * overall success is false.
         */
        val overallSuccess = deliveryOk && notificationsOk
        val deliveryTimedOut = outcome is PushProbeOutcome.Timeout

        if (probeId != null && currentDeviceId.isNotEmpty()) {
            // Failures while reporting are swallowed, so they never change the Result returned
            // below.
            runCatching {
                backend.reportProbeResult(
                    probeId,
                    currentDeviceId,
                    transport.wireName,
                    deliveryOk,
                    latencyMs,
                    null,
                )
            }
        }

        return buildResult(overallSuccess, availability, latencyMs, deliveryTimedOut)
    }
}
