/*
 * Holds one call signaling message; fields other than type and callId default to an empty string,
 * which means the field is absent.
 */
package ru.selnenor.call.core.model

data class CallSignal(
    val type: String,
    val callId: String,
    val callerId: String = "",
    val calleeId: String = "",
    val callerName: String = "",
    val roomId: String = "",
    val callType: String = "",
    val sdp: String = "",
    val candidate: String = "",
    val reason: String = "",
)
