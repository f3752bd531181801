/*
 * Drives WebSocketPushEngine by handing raw relay frames straight to onFrame, without any socket.
 * Whatever reaches the config's payloadHandler is recorded. The tests pin which frames are passed
 * on, duplicate suppression by id, and that a failing handler does not block later frames.
 */
package ru.selnenor.push.core.websocket

import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Relay frames as the ntfy-style relay sends them. */
@RunWith(RobolectricTestRunner::class)
class WebSocketPushEngineTest {
    private val delivered = mutableListOf<String>()

    /**
     * The config always wants to run and uses a fixed topic. The handler ignores the first
     * payloadHandler argument and records only the JSON text.
     */
    private fun engine(handler: (String) -> Unit = { delivered += it }) = WebSocketPushEngine(
        ApplicationProvider.getApplicationContext(),
        WebSocketPushHostConfig(
            baseUrl = "https://relay.example",
            payloadHandler = { _, json -> handler(json) },
            foregroundNotificationProvider = { Notification() },
            shouldRunProvider = { true },
            topicProvider = { "upabc" },
        ),
    )

    @Test
    fun onlyMessageFramesReachTheHandlerOnce() {
        val engine = engine()
        // open and keepalive frames carry no payload and must not reach the handler.
        engine.onFrame("""{"id":"a1","event":"open","topic":"upabc"}""")
        engine.onFrame("""{"id":"a2","event":"keepalive","topic":"upabc"}""")
        // The payload travels as an escaped JSON string in the frame's message field. The handler
        // receives it unescaped.
        engine.onFrame("""{"id":"m1","event":"message","topic":"upabc","message":"{\"title\":\"t\"}"}""")
        // A reconnect with ?since= may replay a message that was already handed on.
        engine.onFrame("""{"id":"m1","event":"message","topic":"upabc","message":"{\"title\":\"t\"}"}""")
        // A message frame whose message field is empty is not delivered.
        engine.onFrame("""{"id":"m2","event":"message","topic":"upabc","message":""}""")
        // An unparseable frame is dropped without onFrame throwing.
        engine.onFrame("not json")

        // Only one copy of m1 arrives; m2 and the non-message frames do not.
        assertEquals(listOf("""{"title":"t"}"""), delivered)
    }

    @Test
    fun failingHandlerDoesNotStopLaterMessages() {
        var calls = 0
        // The handler throws on its first call only.
        val engine = engine { calls++; if (calls == 1) error("handler broke") }
        // These frames omit topic, and they are still handed on.
        engine.onFrame("""{"id":"m1","event":"message","message":"{}"}""")
        engine.onFrame("""{"id":"m2","event":"message","message":"{}"}""")
        // Both calls ran, so m1's exception was contained inside onFrame and m2 was still
        // delivered.
        assertEquals(2, calls)
    }
}
