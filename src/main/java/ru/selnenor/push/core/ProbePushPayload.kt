/*
 * Pairs a probeId with sentAtMs, which is zero unless given.
 */
package ru.selnenor.push.core

data class ProbePushPayload(
    val probeId: String,
    val sentAtMs: Long = 0,
)
