/*
 * Call push data in which only callId is required, and every other field has a default value.
 */
package ru.selnenor.push.core

data class CallPushPayload(
    val callId: String,
    val callerId: String? = null,
    val callerName: String = "Звонок",
    val callType: String = "audio",
    val roomId: String? = null,
    val calleeId: String? = null,
    val action: String = "",
    val reason: String = "",
    val pending: Boolean = false,
    val sentAtMs: Long = 0L,
)
