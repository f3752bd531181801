package ru.selnenor.chat.core.viewmodel

/**
 * UI state for navigation to call screen.
 *
 * @property calleeId ID of the call recipient
 * @property calleeName Display name of the call recipient
 * @property callType Type of call
 * @property roomId ID of the room where the call is initiated
 */
data class NavigateToCallData(
    val calleeId: String,
    val calleeName: String,
    val callType: String,
    val roomId: String
)
