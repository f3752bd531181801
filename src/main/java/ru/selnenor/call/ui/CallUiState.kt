/*
 * Immutable snapshot of a 1:1 call's UI. The defaults describe an outgoing audio call that is
 * still connecting, with the camera on, the microphone unmuted and the speaker off.
 */
package ru.selnenor.call.ui

data class CallUiState(
    val callId: String = "",
    val callType: String = "audio",
    val otherUserName: String = "",
    val isOutgoing: Boolean = true,
    val callState: CallState = CallState.CONNECTING,
    val isMuted: Boolean = false,
    val isCameraOn: Boolean = true,
    val isRemoteVideoOn: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val callDuration: Long = 0,
    val callConnectedAtMillis: Long = 0,
    val ended: Boolean = false,
    val endReason: String = "",
)
