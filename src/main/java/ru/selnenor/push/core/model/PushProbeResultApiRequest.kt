/*
 * Probe outcome for one device and transport; latency_ms and downgrade_to default to null.
 */
package ru.selnenor.push.core.model

data class PushProbeResultApiRequest(
    val probe_id: String,
    val device_id: String,
    val transport: String,
    val received: Boolean,
    val latency_ms: Long? = null,
    val downgrade_to: String? = null,
)
