/*
 * Drives CallSessionController with server frames injected into a real CallSignalHandler, whose
 * null token keeps its socket closed, while FakeCallUiHost supplies the host side. The looper runs
 * in PAUSED mode, so each step idles the main looper by hand, and idleFor advances its clock to
 * fire the controller's ringing and connection timeouts. Assertions read the controller's uiState
 * and activeSession, plus the log lines of the signal handler or the host.
 */
package ru.selnenor.call.ui

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import ru.selnenor.call.RecordingCallLogger
import ru.selnenor.call.core.WebRtcManager
import ru.selnenor.call.core.signaling.CallSignalAuthProvider
import ru.selnenor.call.core.signaling.CallSignalHandler

/**
 * The 1:1 call state machine driven by server frames, on the JVM, with the WebRTC stand-in
 * (stubs/webrtc) in place of WebRTC's native media; the signalling socket here never connects.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CallSessionControllerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val signalLog = RecordingCallLogger()
    /**
     * With a null token every connect attempt is skipped and logged, which the accept test relies
     * on.
     */
    private val handler = CallSignalHandler(
        auth = object : CallSignalAuthProvider {
            override suspend fun accessToken(): String? = null
        },
        baseUrlProvider = { "http://127.0.0.1:9/" },
        log = signalLog,
    )
    /**
     * The controller and the host get the same handler, so frames fed to it reach the controller.
     */
    private val host = FakeCallUiHost(handler, WebRtcManager(context))
    private lateinit var controller: CallSessionController

    @Before
    fun setUp() {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Marks the proximity wake-lock level as supported, so the controller can acquire that
        // lock in the proximity test.
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        controller = CallSessionController(context, host.webRtcManager(), handler, host)
        // Runs anything the controller posted while it was being built, before any test step.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Feeds a frame in the same shape as in the handler test, then idles so that posted state
     * changes land before the test reads ui.
     */
    private fun receive(type: String, callId: String, extra: String = "") {
        handler.handleMessage("""{"type":"$type","payload":{"call_id":"$callId"$extra}}""")
        idle()
    }

    /**
     * Reads the current state value on each access, so it reflects the latest changes.
     */
    private val ui get() = controller.uiState.value

    @Test
    fun ringingGivesTheCallerItsIdAndUnansweredRingingEndsAsMissedAfter45s() {
        // A ringing frame for a call that has no id yet gives it the server's id, c9.
        receive("call_ringing", "c9")
        assertEquals("c9", ui.callId)
        assertEquals(CallState.RINGING, ui.callState)

        // At 44 s the 45 s ringing timeout has not fired yet; 2 s more passes it, and the call
        // ends as missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertFalse(ui.ended)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ui.ended)
        assertEquals("missed", ui.endReason)
        assertEquals(CallState.ENDED, ui.callState)
    }

    @Test
    fun signalsOfAnotherCallAreIgnoredAndThePeersHangupReasonIsKept() {
        controller.showIncomingCall("c1", "audio", "Ann")
        assertFalse(ui.isOutgoing)

        // A hangup for c2 leaves the incoming c1 call untouched.
        receive("call_hangup", "c2", ""","reason":"hangup"""")
        assertEquals(CallState.INCOMING, ui.callState)

        receive("call_hangup", "c1", ""","reason":"privacy_blocked"""")
        assertTrue(ui.ended)
        assertEquals("privacy_blocked", ui.endReason)
    }

    @Test
    fun aHangupWithoutReasonIsARemoteHangup() {
        controller.showIncomingCall("c1", "video", "Ann")
        // With no reason field the handler yields an empty reason, and the controller records
        // remote_hangup.
        receive("call_hangup", "c1")
        assertEquals("remote_hangup", ui.endReason)
    }

    @Test
    fun theServersRefusalEndsACallThatHasNoIdYet() {
        // The stand-in refuses a call to a blocked user with call_id "".
        receive("call_hangup", "", ""","reason":"not_allowed"""")
        assertTrue(ui.ended)
        assertEquals("not_allowed", ui.endReason)
    }

    @Test
    fun remoteVideoStateFollowsOnAndOff() {
        controller.showIncomingCall("c1", "audio", "Ann")
        receive("call_video_state", "c1", ""","reason":"on"""")
        assertTrue(ui.isRemoteVideoOn)
        receive("call_video_state", "c1", ""","reason":"off"""")
        assertFalse(ui.isRemoteVideoOn)
    }

    @Test
    fun acceptWithADeadSignallingSocketEndsAsSignalError() {
        receive("call_ringing", "c1")
        // Accepting needs the socket; without a token the connect is skipped, so the call ends as
        // signal_error.
        receive("call_accept", "c1")
        assertTrue(ui.ended)
        assertEquals("signal_error", ui.endReason)
        assertTrue(signalLog.has("event=call_signal_connect_skipped"))
    }

    @Test
    fun rejectSendsTheRejectBeforeTeardownAndClearsTheSession() {
        controller.showIncomingCall("c1", "audio", "Ann")
        controller.rejectCall("c1")
        idle()
        // The handler logs the reject with its type and call id even though the socket is closed,
        // and the session is cleared after that.
        assertTrue(signalLog.has("type=call_reject", "call_id=c1"))
        assertEquals("rejected", ui.endReason)
        assertNull(controller.activeSession.value)
        assertFalse(controller.isSessionActive())
    }

    @Test
    fun anAcceptedCallWhoseConnectionNeverComesEndsAsNoConnectionAfter10s() {
        // Accepting moves the call to CONNECTING. The host supplies no ICE servers and the socket
        // is closed, so no connection forms, and after 11 s the 10 s connection timeout has ended
        // the call.
        controller.acceptCall("c1", "audio", "Ann", peerId = "u1", roomId = "r1")
        idle()
        assertEquals(CallState.CONNECTING, ui.callState)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals("no_connection", ui.endReason)
        assertNull(controller.activeSession.value)
    }

    @Test
    fun aCallMutedBeforeLeavesTheNextCallUnmuted() {
        controller.showIncomingCall("c1", "audio", "Ann")
        controller.toggleMute()
        assertTrue(ui.isMuted)
        controller.rejectCall("c1")
        idle()
        // Mute belongs to a single call: the next accepted call starts unmuted, and toggling mute
        // still works on it.
        controller.acceptCall("c2", "audio", "Bob", peerId = "u2", roomId = "r2")
        assertFalse(ui.isMuted)
        controller.toggleMute()
        assertTrue(ui.isMuted)
    }

    @Test
    fun proximityLockIsHeldOnlyForALiveAudioCallInTheForeground() {
        // Writes the state directly. An active call with the camera off, while the host is in the
        // foreground, should take the proximity lock.
        controller._uiState.update { it.copy(callId = "c1", callState = CallState.ACTIVE, isCameraOn = false) }
        idle()
        assertTrue(host.logger.has("event=call_proximity_acquired"))

        // The host is now backgrounded. The isMuted update that follows only serves as a state
        // change, so the controller evaluates the lock again and releases it.
        host.backgrounded = true
        controller._uiState.update { it.copy(isMuted = true) }
        idle()
        assertTrue(host.logger.has("event=call_proximity_released"))
    }
}
