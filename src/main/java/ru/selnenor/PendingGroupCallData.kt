package ru.selnenor

/**
 * A group call to join, handed from a notification intent to [ru.selnenor.ui.main.MainScreen].
 * A blank [callId] means the intent carried none.
 */
data class PendingGroupCallData(
    val callId: String,
    val roomId: String,
    val roomTitle: String,
    val callType: String,
)
