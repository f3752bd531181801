package ru.selnenor.call.ui

/**
 * Meta of the 1:1 call in progress: the peer (callee of an outgoing call, caller of an accepted
 * one), the name shown for them, the call type ("audio" or "video") and the private room.
 * [CallSessionController] holds it from initiate or accept until the call ends.
 */
data class ActiveCallSession(
    val calleeId: String,
    val calleeName: String,
    val callType: String,
    val roomId: String,
)
