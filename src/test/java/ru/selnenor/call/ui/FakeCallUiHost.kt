/*
 * Implements CallUiHost for tests. It hands back the given CallSignalHandler and WebRtcManager,
 * returns fixed notification settings and plain intents, and records every UI state the controller
 * reports. isBackgrounded reads the mutable backgrounded flag, so a test can switch between
 * foreground and background between steps.
 */
package ru.selnenor.call.ui

import android.content.Context
import android.content.Intent
import livekit.org.webrtc.PeerConnection
import ru.selnenor.call.RecordingCallLogger
import ru.selnenor.call.core.WebRtcManager
import ru.selnenor.call.core.signaling.CallSignalHandler

/** Test host: real signal handler and media manager, recorded logs and UI changes, settable foreground. */
class FakeCallUiHost(
    private val handler: CallSignalHandler,
    private val manager: WebRtcManager,
    override val logger: RecordingCallLogger = RecordingCallLogger(),
) : CallUiHost {
    /**
     * isBackgrounded reads this on every call; a test sets it to true to put the call in the
     * background.
     */
    var backgrounded = false
    /**
     * onCallUiChanged appends to this in the order the calls arrive. The list is not synchronized.
     */
    val uiChanges = mutableListOf<CallUiState>()

    override fun signalHandler(): CallSignalHandler = handler

    override fun webRtcManager(): WebRtcManager = manager

    override val incomingCallNotificationId: Int = 7001
    override val ongoingCallChannelId: String = "test_calls"
    override val ongoingCallChannelName: String = "Calls"
    override val ongoingCallSmallIconRes: Int = android.R.drawable.sym_call_incoming
    override val ongoingCallContentTitle: String = "Test"
    override val incomingAvatarColor: Long = 0xFF4A6FA5L
    /**
     * Kept false so that ringing takes no wake lock in tests.
     */
    override val acquireWakeLockWhileRinging: Boolean = false

    override fun buildAcceptedCallIntent(context: Context, payload: CallLaunchPayload): Intent = Intent("accepted")

    override fun buildOngoingCallContentIntent(context: Context): Intent = Intent("ongoing")

    /**
     * The list is empty, so a peer connection gets no ICE servers.
     */
    override suspend fun fetchIceServers(): List<PeerConnection.IceServer> = emptyList()

    override fun isBackgrounded(): Boolean = backgrounded

    override fun onCallUiChanged(ui: CallUiState) {
        uiChanges += ui
    }
}
