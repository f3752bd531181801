/*
 * Backend stand-in (stubs/backend), not the product's server: the WebSocket push relay.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/**
 * An ntfy-style relay (the app registers its WebSocket push with `meta.provider = "ntfy"`):
 * a client subscribes to a topic at `GET /{topic}/ws` (optionally `?since=all|<id>|<unix time>`)
 * and receives `{"id","time","event":"open"|"keepalive"|"message","topic","message"}` frames,
 * where `message` is the push payload JSON text. Anyone may publish with
 * `POST|PUT /{topic}` (body = message text); `GET /{topic}/json?poll=1` lists the cached messages
 * as JSON lines. The stand-in itself publishes chat and call pushes to the topics users registered.
 * The last [CACHE_SIZE] messages of each topic are kept for `since` and `poll`.
 */
class PushRelay(private val store: StubStore) {
    private val subscribers = HashMap<String, MutableList<WebSocket>>()
    private val cache = HashMap<String, ArrayDeque<JsonObject>>()

    /** Publishes [message] to [topic]: sends it to every subscriber and caches it. */
    fun publish(topic: String, message: String, title: String? = null): JsonObject {
        val now = store.now()
        val frame = JsonKit.obj(
            "id" to store.randomHex(6),
            "time" to now.epochSecond,
            "expires" to now.epochSecond + 43_200,
            "event" to "message",
            "topic" to topic,
            "title" to title,
            "message" to message,
        )
        val q = cache.getOrPut(topic) { ArrayDeque() }
        q.addLast(frame)
        while (q.size > CACHE_SIZE) q.removeFirst()
        val subs = subscribers[topic].orEmpty()
        subs.forEach { it.send(JsonKit.toText(frame)) }
        StubLog.event("push_relay_published", "topic" to topic, "subscribers" to subs.size, "bytes" to message.length)
        return frame
    }

    /** Cached messages of [topic] after [since] (`all`, a message id or a unix time). */
    fun cached(topic: String, since: String?): List<JsonObject> {
        val q = cache[topic]?.toList().orEmpty()
        return when {
            since == null -> emptyList()
            since == "all" -> q
            since.toLongOrNull() != null -> q.filter { it.get("time").asLong >= since.toLong() }
            else -> q.indexOfFirst { it.str("id") == since }.let { i -> if (i < 0) q else q.drop(i + 1) }
        }
    }

    /**
     * The upgrade answer for a subscriber of [topic]. Messages published between the upgrade and
     * the open are delivered on open, as are those after [since].
     */
    fun upgrade(topic: String, since: String?): MockResponse {
        val lastSeen = cache[topic]?.lastOrNull()?.str("id") ?: "all"
        return MockResponse().withWebSocketUpgrade(subscriber(topic, since ?: lastSeen, since))
    }

    private fun subscriber(topic: String, backlogAfter: String, since: String?) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(store.lock) {
            subscribers.getOrPut(topic) { ArrayList() }.add(webSocket)
            webSocket.send(JsonKit.toText(control("open", topic)))
            cached(topic, backlogAfter).forEach { webSocket.send(JsonKit.toText(it)) }
            StubLog.event("push_relay_subscribed", "topic" to topic, "since" to since)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) = synchronized(store.lock) {
            subscribers[topic]?.remove(webSocket)
            Unit
        }
    }

    /** Sends a keepalive frame to every subscriber (the server's sweeper calls it). */
    fun keepalive() {
        subscribers.forEach { (topic, list) -> list.forEach { it.send(JsonKit.toText(control("keepalive", topic))) } }
    }

    private fun control(event: String, topic: String) = JsonKit.obj(
        "id" to store.randomHex(6),
        "time" to store.now().epochSecond,
        "event" to event,
        "topic" to topic,
    )

    companion object {
        const val CACHE_SIZE = 100

        /** Topic names the relay accepts (the app's are `up` + 26 characters). */
        val TOPIC = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
