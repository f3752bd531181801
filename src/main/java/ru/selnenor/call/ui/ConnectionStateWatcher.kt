/*
 * Drives the call lifecycle from the WebRTC peer connection state, collecting it until the calling
 * coroutine is cancelled. CONNECTED clears any pending disconnect timer and the ICE restart flag.
 * The first connection, detected by a null start time, stops ringback, plays the connected sound
 * and starts the duration ticker, while later connections only mark the call active again.
 * DISCONNECTED starts one 15-second timer that ends the call unless CONNECTED or FAILED cancels it
 * first. FAILED allows one ICE restart and ends the call on the next failure if no CONNECTED came
 * in between.
 */
package ru.selnenor.call.ui

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection

class ConnectionStateWatcher(
    private val controller: CallSessionController
) {
    suspend fun watch() {
        controller.webRtcManager.connectionState.collect { state ->
            controller.log.iNow("CallSession", "PeerConnection state: ${state.name}")
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    controller.disconnectedJob?.cancel()
                    controller.disconnectedJob = null
                    // Resetting the flag after a recovery lets a later failure get its own ICE
                    // restart.
                    controller.iceRestartAttempted = false
                    controller.armStateWatchdog(null)
                    // callStartElapsed stays set after the first connection, so reconnects skip
                    // the sounds and ticker and keep the original start time.
                    val isInitialConnection = controller.callStartElapsed == null
                    if (isInitialConnection) {
                        controller.callStartElapsed = SystemClock.elapsedRealtime()
                        controller.sounds.stopRingback()
                        controller.sounds.playConnected()
                        controller.startDurationTicker()
                        controller._uiState.update {
                            it.copy(callState = CallState.ACTIVE, callConnectedAtMillis = System.currentTimeMillis())
                        }
                        controller.log.iNow("CallSession", "event=call_media_connected call_id=${controller._uiState.value.callId}")
                    } else {
                        controller._uiState.update { it.copy(callState = CallState.ACTIVE) }
                        controller.log.iNow("CallSession", "event=call_media_reconnected call_id=${controller._uiState.value.callId}")
                    }
                }
                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    // The null check keeps repeated DISCONNECTED states from stacking timers; only
                    // CONNECTED or FAILED clear the job.
                    if (controller.disconnectedJob == null) {
                        controller._uiState.update {
                            if (it.callState == CallState.ACTIVE) it.copy(callState = CallState.RECONNECTING) else it
                        }
                        // Give the connection a window to recover before ending the call
                        controller.disconnectedJob = controller.scope.launch {
                            controller.log.iNow(
                                "CallSession",
                                "event=call_reconnecting_wait call_id=${controller._uiState.value.callId} window_ms=15000"
                            )
                            delay(15_000)
                            controller.log.iNow("CallSession", "PeerConnection did not recover after 15s, ending call")
                            controller.endCallInternal("connection_lost")
                        }
                    }
                }
                PeerConnection.PeerConnectionState.FAILED -> {
                    // A FAILED state replaces the disconnect wait, so its timer is cancelled
                    // before choosing between a restart and ending the call.
                    controller.disconnectedJob?.cancel()
                    controller.disconnectedJob = null
                    if (!controller.iceRestartAttempted) {
                        controller.iceRestartAttempted = true
                        controller._uiState.update {
                            if (it.callState == CallState.ACTIVE) it.copy(callState = CallState.RECONNECTING) else it
                        }
                        controller.log.iNow("CallSession", "PeerConnection FAILED, attempting ICE restart...")
                        controller.webRtcManager.restartIce()
                    } else {
                        controller.log.iNow("CallSession", "PeerConnection FAILED after ICE restart, ending call")
                        controller.endCallInternal("connection_lost")
                    }
                }
                else -> {}
            }
        }
    }
}
