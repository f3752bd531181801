/*
 * Feeds raw JSON frames straight into a CallSignalHandler whose auth provider returns no token, so
 * no socket opens and every signal comes from handleMessage. Results are read from incomingSignal,
 * from the onSignalReceived callback, or from the RecordingCallLogger lines, which the handler
 * writes as "event=..." entries. next() waits 300 ms on incomingSignal and returns null when
 * nothing arrives, so a null result asserts that nothing is queued.
 */
package ru.selnenor.call.core.signaling

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.call.RecordingCallLogger
import ru.selnenor.call.core.model.CallSignal

/**
 * Frames from the call socket, fed through the handler's socket entry point:
 * parsing, the 3 s duplicate window, draining on disconnect, and no socket without a token.
 */
@RunWith(RobolectricTestRunner::class)
class CallSignalHandlerTest {
    /**
     * The handler writes to this logger, so assertions can search its event lines with has().
     */
    private val log = RecordingCallLogger()
    /**
     * JUnit builds a new test instance for each test method, so each test starts with an empty
     * handler and an empty duplicate window.
     */
    private val handler = CallSignalHandler(
        auth = object : CallSignalAuthProvider {
            override suspend fun accessToken(): String? = null
        },
        baseUrlProvider = { "http://127.0.0.1:9/" },
        log = log,
    )

    /**
     * Builds a frame whose payload holds only call_id. The extra text must start with a comma:
     * with extra ,"reason":"on" the payload becomes {"call_id":"c1","reason":"on"}.
     */
    private fun frame(type: String, callId: String, extra: String = "") =
        """{"type":"$type","payload":{"call_id":"$callId"$extra}}"""

    /**
     * Also used by generateSequence, which stops at the first null and so drains whatever is
     * queued.
     */
    private fun next(): CallSignal? = runBlocking { withTimeoutOrNull(300) { handler.incomingSignal.first() } }

    @Test
    fun callFramesBecomeSignalsAndOtherFramesAreIgnored() {
        val seen = mutableListOf<CallSignal>()
        handler.onSignalReceived = { seen += it }

        // Only the last of these four frames is expected to become a signal: message_new is not a
        // call type, the second frame has no payload and the third is not JSON.
        handler.handleMessage(frame("message_new", "c1"))
        handler.handleMessage("""{"type":"call_offer"}""")
        handler.handleMessage("not json")
        handler.handleMessage(frame("call_offer", "c1", ""","caller_id":"u1","sdp":"{\"type\":\"offer\",\"sdp\":\"v=0\"}""""))

        assertEquals(1, seen.size)
        // The callback and the flow deliver the same parsed signal.
        val signal = runBlocking { withTimeout(1000) { handler.incomingSignal.first() } }
        assertEquals(seen.single(), signal)
        assertEquals("call_offer", signal.type)
        assertEquals("u1", signal.callerId)
        assertEquals("""{"type":"offer","sdp":"v=0"}""", signal.sdp)
        // A frame without a reason field reads back as an empty string, not null.
        assertEquals("", signal.reason)
        assertNull(next())
    }

    @Test
    fun repeatsInsideTheWindowAreDroppedExceptVideoStateAndOtherPayloads() {
        // The second hangup is identical and arrives inside the window, so it is dropped and
        // logged. The two ICE candidates differ in payload and both pass, and both video states
        // pass even though they are identical.
        handler.handleMessage(frame("call_hangup", "c1", ""","reason":"hangup""""))
        handler.handleMessage(frame("call_hangup", "c1", ""","reason":"hangup""""))
        handler.handleMessage(frame("call_ice_candidate", "c1", ""","candidate":"a""""))
        handler.handleMessage(frame("call_ice_candidate", "c1", ""","candidate":"b""""))
        handler.handleMessage(frame("call_video_state", "c1", ""","reason":"on""""))
        handler.handleMessage(frame("call_video_state", "c1", ""","reason":"on""""))

        // Drains the flow until 300 ms pass with nothing new. The candidate prints as empty for
        // every frame that is not an ICE candidate.
        val types = generateSequence { next() }.map { "${it.type}:${it.candidate}" }.toList()
        assertEquals(
            listOf("call_hangup:", "call_ice_candidate:a", "call_ice_candidate:b", "call_video_state:", "call_video_state:"),
            types,
        )
        assertTrue(log.has("event=call_signal_duplicate_dropped", "type=call_hangup"))
    }

    @Test
    fun disconnectDrainsSignalsOfTheEndedCall() {
        handler.handleMessage(frame("call_offer", "c1", ""","sdp":"x""""))
        handler.handleMessage(frame("call_answer", "c1", ""","sdp":"y""""))

        // The offer and answer for c1 are still queued here, and disconnect() removes them.
        handler.disconnect()

        assertNull(next())
    }

    @Test
    fun withoutATokenNoSocketIsOpenedAndSendsFail() {
        // With a null token, ensureConnected returns false without opening a socket, and a later
        // sendSignal only logs a failure.
        assertFalse(runBlocking { handler.ensureConnected() })
        assertTrue(log.has("event=call_signal_connect_skipped", "reason=no_access_token"))
        assertFalse(handler.isConnected())

        handler.sendSignal(type = "call_reject", callId = "c1", reason = "rejected")
        assertTrue(log.has("event=call_signal_send_failed", "type=call_reject"))
    }
}
