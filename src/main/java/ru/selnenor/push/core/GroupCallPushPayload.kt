/*
 * Holds group-call fields; only callId and roomId lack defaults, so callers may omit the rest.
 */
package ru.selnenor.push.core

data class GroupCallPushPayload(
    val callId: String,
    val roomId: String,
    val roomTitle: String = "",
    val callType: String = "audio",
    val startedById: String? = null,
    val startedByName: String = "",
    val action: String = "",
    val sentAtMs: Long = 0,
)
