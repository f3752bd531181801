package ru.selnenor.call.core

/**
 * Минимальная неизменяемая модель входящего вызова.
 */
data class IncomingCallEnvelope(
    val callId: String,
    val callerId: String,
    val callerName: String? = null,
    val calleeId: String,
    val roomId: String? = null,
    val callType: String
)
