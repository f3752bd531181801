package ru.selnenor

/**
 * An accepted 1:1 call handed from a notification intent to [ru.selnenor.ui.main.MainScreen],
 * which opens the call screen for it once and then clears it.
 */
data class PendingCallData(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val callType: String,
    val roomId: String,
)
