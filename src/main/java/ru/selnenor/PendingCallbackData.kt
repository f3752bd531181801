package ru.selnenor

/**
 * A call-back requested from a missed-call notification: [ru.selnenor.ui.main.MainScreen] starts
 * an outgoing call to [peerId] once and then clears it.
 */
data class PendingCallbackData(
    val peerId: String,
    val peerName: String,
    val callType: String,
    val roomId: String,
)
