package ru.selnenor.push.core.websocket

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import ru.selnenor.push.core.PushDedupeTracker
import ru.selnenor.push.core.formatPushLogMessage

/**
 * Client of the self-hosted, ntfy-style push relay.
 *
 * It subscribes to this device's topic at `wss://<host>/<topic>/ws` (`ws://` for an `http` base
 * URL). The relay sends JSON frames `{"id","time","event","topic","message"}`; for each
 * `"message"` frame the `message` text, which is the push payload JSON, goes to
 * [WebSocketPushHostConfig.payloadHandler]. `"open"` and `"keepalive"` frames only confirm the
 * connection. Nothing is sent to the relay.
 *
 * A dropped connection is retried with exponential backoff ([backoffDelayMs]); the counter
 * starts over once a connection has stayed up for [STABLE_CONNECTION_MS]. A reconnect asks for
 * what was missed with `?since=<last message id>` (or the time of the last connection when no
 * message came yet), and message ids already handed on are skipped. The topic is read from
 * [WebSocketPushHostConfig.topicProvider] before every connection; while there is none, the
 * engine waits and asks again.
 */
class WebSocketPushEngine(
    context: Context,
    private val config: WebSocketPushHostConfig,
    private val client: OkHttpClient = sharedClient,
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private val seenMessageIds = PushDedupeTracker()

    private var loop: Job? = null
    private var socket: WebSocket? = null

    @Volatile
    private var currentTopic: String? = null

    @Volatile
    private var lastMessageId: String? = null

    @Volatile
    private var lastOpenEpochSec: Long? = null

    @Volatile
    private var reconnectNow = false

    /**
     * Starts the connection loop. While it runs, a further call only checks whether the topic
     * changed and, if so, reconnects to the new one at once.
     */
    fun start() {
        synchronized(lock) {
            if (loop?.isActive == true) {
                scope.launch { reconnectIfTopicChanged() }
                return
            }
            loop = scope.launch { runLoop() }
        }
        log("ws_push_engine_started", emptyMap())
    }

    /** Stops the loop and closes the connection; [start] may be called again later. */
    fun stop() {
        synchronized(lock) {
            loop?.cancel()
            loop = null
            socket?.close(NORMAL_CLOSURE, "stopped")
            socket = null
        }
        log("ws_push_engine_stopped", emptyMap())
    }

    private suspend fun runLoop() {
        var attempt = 0
        while (currentCoroutineContext().isActive) {
            val topic = runCatching { config.topicProvider() }.getOrNull()?.takeIf { it.isNotBlank() }
            if (topic == null) {
                val waitMs = backoffDelayMs(attempt++)
                log("ws_push_engine_no_topic", mapOf("retry_ms" to waitMs.toString()), warn = true)
                delay(waitMs)
                continue
            }
            if (topic != currentTopic) {
                // Ids and times of another topic mean nothing to this one.
                currentTopic = topic
                lastMessageId = null
                lastOpenEpochSec = null
            }
            val closed = connect(topic)
            val openForMs = closed.openedAtMs?.let { System.currentTimeMillis() - it } ?: -1L
            attempt = if (openForMs >= STABLE_CONNECTION_MS) 0 else attempt + 1
            if (reconnectNow) {
                reconnectNow = false
                attempt = 0
                continue
            }
            val waitMs = backoffDelayMs(attempt)
            log(
                "ws_push_engine_disconnected",
                mapOf(
                    "code" to (closed.code?.toString() ?: "none"),
                    "reason" to (closed.reason ?: "none"),
                    "type" to (closed.error?.javaClass?.simpleName ?: "none"),
                    "open_ms" to openForMs.toString(),
                    "attempt" to attempt.toString(),
                    "retry_ms" to waitMs.toString(),
                ),
                warn = true,
            )
            delay(waitMs)
        }
    }

    /** Opens one connection to [topic] and suspends until it is closed or fails. */
    private suspend fun connect(topic: String): Closed {
        val since = lastMessageId ?: lastOpenEpochSec?.toString()
        val url = subscribeUrl(config.baseUrl, topic, since)
        val done = CompletableDeferred<Closed>()
        val listener = Listener(done)
        log(
            "ws_push_engine_connecting",
            mapOf("topic_length" to topic.length.toString(), "since" to (since ?: "none")),
        )
        val webSocket = client.newWebSocket(Request.Builder().url(url).build(), listener)
        synchronized(lock) { socket = webSocket }
        return try {
            done.await()
        } catch (e: CancellationException) {
            webSocket.close(NORMAL_CLOSURE, "stopped")
            throw e
        } finally {
            synchronized(lock) { if (socket === webSocket) socket = null }
        }
    }

    private suspend fun reconnectIfTopicChanged() {
        val topic = runCatching { config.topicProvider() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return
        val current = currentTopic
        if (current == null || topic == current) return
        log("ws_push_engine_topic_changed", emptyMap())
        synchronized(lock) {
            if (socket != null) {
                reconnectNow = true
                socket?.close(NORMAL_CLOSURE, "topic_changed")
            } else if (loop?.isActive == true) {
                // No open connection: the loop is waiting, so start it over on the new topic.
                reconnectNow = false
                loop?.cancel()
                loop = scope.launch { runLoop() }
            }
        }
    }

    /** Handles one relay frame; only `message` frames reach the payload handler. */
    internal fun onFrame(text: String) {
        val frame = runCatching { JSONObject(text) }.getOrNull()
        if (frame == null) {
            log("ws_push_engine_bad_frame", mapOf("bytes" to text.length.toString()), warn = true)
            return
        }
        if (frame.optString("event") != "message") return
        val id = frame.optString("id", "").ifBlank { null }
        if (!seenMessageIds.markIfNew(id)) {
            log("ws_push_engine_duplicate", mapOf("id" to id.orEmpty()))
            return
        }
        if (id != null) lastMessageId = id
        val payload = frame.optString("message", "")
        if (payload.isBlank()) {
            log("ws_push_engine_empty_message", mapOf("id" to id.orEmpty()), warn = true)
            return
        }
        log("ws_push_engine_message", mapOf("id" to id.orEmpty(), "bytes" to payload.length.toString()))
        runCatching { config.payloadHandler(appContext, payload) }
            .onFailure {
                log("ws_push_engine_handler_failed", mapOf("type" to it.javaClass.simpleName), warn = true)
            }
    }

    private fun log(event: String, fields: Map<String, String>, warn: Boolean = false) {
        val sink = config.logSink
        when {
            sink == null && warn -> Log.w(TAG, formatPushLogMessage(event, fields))
            sink == null -> Log.i(TAG, formatPushLogMessage(event, fields))
            warn -> sink.warn(event, fields)
            else -> sink.info(event, fields)
        }
    }

    /** How a connection ended; [openedAtMs] is null when it never opened. */
    private class Closed(
        val openedAtMs: Long?,
        val code: Int?,
        val reason: String?,
        val error: Throwable?,
    )

    private inner class Listener(private val done: CompletableDeferred<Closed>) : WebSocketListener() {
        @Volatile
        private var openedAtMs: Long? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val now = System.currentTimeMillis()
            openedAtMs = now
            lastOpenEpochSec = now / 1000
            log("ws_push_engine_connected", mapOf("code" to response.code.toString()))
        }

        override fun onMessage(webSocket: WebSocket, text: String) = onFrame(text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(NORMAL_CLOSURE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            done.complete(Closed(openedAtMs, code, reason.ifBlank { null }, null))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            done.complete(Closed(openedAtMs, response?.code, null, t))
        }
    }

    internal companion object {
        private const val TAG = "WsPushEngine"
        private const val NORMAL_CLOSURE = 1000
        private const val BASE_DELAY_MS = 1_000L
        private const val MAX_DELAY_MS = 5L * 60L * 1000L

        /** A connection that lasted this long resets the backoff. */
        const val STABLE_CONNECTION_MS = 30_000L

        /**
         * Pings keep NAT mappings open and detect a dead connection; no read timeout, since the
         * relay may stay silent between keepalives.
         */
        private val sharedClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
        }

        /** 1 s, 2 s, 4 s … doubling per failed attempt, capped at 5 min. */
        fun backoffDelayMs(attempt: Int): Long =
            (BASE_DELAY_MS shl attempt.coerceIn(0, 20)).coerceAtMost(MAX_DELAY_MS)

        /**
         * The relay's subscribe URL for [topic]: `https`/`http` base URLs become `wss`/`ws`,
         * with `?since=` when [since] is given.
         */
        fun subscribeUrl(baseUrl: String, topic: String, since: String?): String {
            val base = baseUrl.trim().trimEnd('/')
            val wsBase = when {
                base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
                base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
                else -> base
            }
            val query = since?.let { "?since=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
            return "$wsBase/$topic/ws$query"
        }
    }
}
