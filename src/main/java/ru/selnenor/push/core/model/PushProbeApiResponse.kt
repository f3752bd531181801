/*
 * All three fields are nullable, defaulting to null when constructed in Kotlin.
 */
package ru.selnenor.push.core.model

data class PushProbeApiResponse(
    val probe_id: String? = null,
    val dispatched: Boolean? = null,
    val reason: String? = null,
)
