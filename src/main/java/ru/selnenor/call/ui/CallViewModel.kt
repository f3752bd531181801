/*
 * Presents one call session controller to the call screen. Its state flows are passed through
 * unchanged, user actions are forwarded to it, and permission and screen events are logged through
 * the host's logger. startOrAttach is the entry point: it decides, once per view model, whether to
 * join a session that is already active, accept an incoming call or place an outgoing one.
 */
package ru.selnenor.call.ui

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.StateFlow

import livekit.org.webrtc.EglBase
import livekit.org.webrtc.VideoTrack

import ru.selnenor.call.core.logging.CallCoreLogger

class CallViewModel(
    private val controller: CallSessionController,
    host: CallUiHost,
) : ViewModel() {
    private val log: CallCoreLogger = host.logger
    /**
     * Set by the first startOrAttach call, so every later call on this instance returns at once
     * and cannot start a second call.
     */
    private var startRequested = false

    val uiState: StateFlow<CallUiState> = controller.uiState
    val remoteVideoTrack: StateFlow<VideoTrack?> = controller.remoteVideoTrack
    val localVideoTrack: StateFlow<VideoTrack?> = controller.localVideoTrack
    val isFrontCamera: StateFlow<Boolean> = controller.isFrontCamera

    fun startOrAttach(
        calleeId: String,
        calleeName: String,
        callType: String,
        roomId: String,
        isIncoming: Boolean,
        incomingCallId: String,
    ) {
        if (startRequested) return
        startRequested = true
        // An active session wins over every other branch. Coming back to the screen then only logs
        // a reattach and does not accept or initiate anything.
        if (controller.isSessionActive()) {
            log.iNow(TAG, "event=call_screen_reattach call_id=${uiState.value.callId}")
        } else if (isIncoming && incomingCallId.isNotBlank()) {
            controller.acceptCall(incomingCallId, callType, calleeName, calleeId, roomId)
        } else if (isIncoming) {
            log.iNow(TAG, "event=call_screen_stale_reattach callee=$calleeId")
        } else {
            // Reached only for outgoing launches when no session is active.
            controller.initiateCall(calleeId, calleeName, callType, roomId)
        }
    }

    /**
     * Unlike the call in startOrAttach, this overload passes no callee id or room id to the
     * controller.
     */
    fun acceptCall(callId: String, callType: String, callerName: String) =
        controller.acceptCall(callId, callType, callerName)

    fun rejectCall(callId: String) = controller.rejectCall(callId)

    fun hangup() = controller.hangup()

    fun toggleMute() = controller.toggleMute()

    fun toggleSpeaker() = controller.toggleSpeaker()

    fun enableVideo() = controller.enableVideo()

    fun disableVideo() = controller.disableVideo()

    fun switchCamera() = controller.switchCamera()

    val eglBase: EglBase
        get() = controller.getEglBase()

    fun logPermissionFailure(missingPermissions: List<String>) {
        // Each permission is cut to the text after its last dot, so "android.permission.CAMERA"
        // becomes "CAMERA". An empty list is logged as "unknown", and the two request and grant
        // loggers below work the same way.
        val missing = missingPermissions.map { it.substringAfterLast('.') }.ifEmpty { listOf("unknown") }.joinToString(",")
        log.iNow(TAG, "event=call_permissions_denied missing=$missing")
    }

    fun logCallScreenOpened(calleeId: String, callType: String, roomId: String, isIncoming: Boolean) {
        log.iNow(TAG, "event=call_screen_opened callee_id=$calleeId call_type=$callType room_id=$roomId incoming=$isIncoming")
    }

    fun logPermissionRequest(callType: String, permissions: List<String>) {
        val requested = permissions.map { it.substringAfterLast('.') }.ifEmpty { listOf("unknown") }.joinToString(",")
        log.iNow(TAG, "event=call_permissions_requested type=$callType requested=$requested")
    }

    fun logPermissionGranted(callType: String, permissions: List<String>) {
        val granted = permissions.map { it.substringAfterLast('.') }.ifEmpty { listOf("unknown") }.joinToString(",")
        log.iNow(TAG, "event=call_permissions_granted type=$callType granted=$granted")
    }

    companion object {
        private const val TAG = "CallVM"
    }
}
