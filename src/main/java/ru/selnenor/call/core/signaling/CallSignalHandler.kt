/*
 * Keeps one OkHttp WebSocket to the call signaling endpoint, turns incoming text frames into
 * CallSignal values, drops recent repeats, and hands each remaining signal to both a Flow and an
 * optional callback. Outgoing signals are built into messages and sent either fire-and-forget or
 * with one reconnect-and-retry. Each connect, reconnect and disconnect bumps connectGeneration,
 * and the listener of each socket compares its captured generation so callbacks from superseded
 * sockets cannot change shared state. reconnectSuspend waits on connectionDeferred, which
 * connectInternal or the listener completes with true or false.
 */
package ru.selnenor.call.core.signaling

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.selnenor.call.core.logging.CallCoreLogger
import ru.selnenor.call.core.model.CallSignal
import ru.selnenor.call.core.util.buildCallSignalMessage
import ru.selnenor.call.core.util.parseCallSignalMessage
import ru.selnenor.call.core.util.shouldLogCallSignal

/**
 * presenceOff appends a presence=off query to the socket URL; socketHook, when set, is told about
 * each socket opening and closing.
 */
class CallSignalHandler(
    private val auth: CallSignalAuthProvider,
    private val baseUrlProvider: CallSignalBaseUrlProvider,
    private val log: CallCoreLogger,
    private val presenceOff: Boolean = true,
    private val socketHook: CallSignalSocketHook? = null,
) {
    /**
     * Volatile because it is set from caller threads and read on OkHttp's listener thread in
     * onOpen.
     */
    @Volatile
    private var onConnected: (() -> Unit)? = null

    /** Runs on every (re)connect, or on connect() reusing a healthy socket; null removes it. */
    fun setOnConnected(callback: (() -> Unit)?) {
        onConnected = callback
    }

    /**
     * Called after the signal has been offered to incomingSignal, on whatever thread runs
     * handleMessage.
     */
    var onSignalReceived: ((CallSignal) -> Unit)? = null

    /**
     * Only the deferred created by the latest reconnectSuspend is stored; connect() never creates
     * one, so its outcome completes whatever deferred is already here, and completing an already
     * completed deferred has no effect.
     */
    @Volatile
    private var connectionDeferred: CompletableDeferred<Boolean>? = null

    private var webSocket: WebSocket? = null
    @Volatile
    private var isConnected = false
    /**
     * Each socket's listener captures the value current when its attempt started and treats any
     * later value as meaning it was superseded.
     */
    private val connectGeneration = AtomicInteger()
    @Volatile
    private var connectJob: Job? = null
    /**
     * SupervisorJob keeps a failed connect job from cancelling the scope and later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With unlimited capacity, trySend never fails for lack of space.
     */
    private val incomingSignalChannel = Channel<CallSignal>(capacity = Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each signal to one collector only, not to all of them.
     */
    val incomingSignal: Flow<CallSignal> = incomingSignalChannel.receiveAsFlow()

    private val recentSignalSeen = ConcurrentHashMap<String, Long>()
    private val DEDUPE_WINDOW_MS = 3000L

    // A signal is a duplicate if the same type/call/payload was seen within the dedupe window;
    // entries older than twice the window are pruned on every check.
    private fun isDuplicateSignal(signal: CallSignal): Boolean {
        // Video state signals are never deduplicated, so repeated identical ones all get through.
        if (signal.type == "call_video_state") return false
        // Example key: offer|c1|<sdp hash>|<candidate hash>; payloads are compared only by hash.
        val key = "${signal.type}|${signal.callId}|${signal.sdp.hashCode()}|${signal.candidate.hashCode()}"
        val now = System.currentTimeMillis()
        // The timestamp is refreshed even for a duplicate, so repeats at t=0, 2000 and 4500 ms
        // give false, true, true: each gap from the previous sighting is under 3000 ms.
        val prev = recentSignalSeen.put(key, now)
        // Entries older than 6000 ms are removed.
        val cutoff = now - DEDUPE_WINDOW_MS * 2
        recentSignalSeen.entries.removeIf { it.value < cutoff }
        return prev != null && (now - prev) < DEDUPE_WINDOW_MS
    }

    /**
     * Both the flag and a socket reference are required; neither alone counts as connected.
     */
    fun isConnected(): Boolean = isConnected && webSocket != null

    suspend fun ensureConnected(): Boolean {
        if (isConnected && webSocket != null) {
            // Sending an empty JSON object serves as a liveness probe for the socket.
            val healthy = try {
                // OkHttp's send returns false once the socket is closing or closed; true means
                // only that the frame was queued, not delivered.
                webSocket?.send("{}") ?: false
            } catch (e: Exception) {
                false
            }
            if (healthy) return true
            Log.d(TAG, "ensureConnected: stale WS, reconnecting...")
            log.w(TAG, "event=call_signal_healthcheck_failed action=reconnect")
        }
        // Reached both when no socket exists and when the probe failed.
        return reconnectSuspend()
    }

    private suspend fun reconnectSuspend(): Boolean {
        // Bumping the generation before closing makes the old socket's onClosed or onFailure take
        // the stale branch, so it cannot complete the new deferred with false.
        val gen = connectGeneration.incrementAndGet()
        try {
            webSocket?.close(1000, "Reconnecting")
        } catch (_: Exception) {}
        webSocket = null
        isConnected = false

        log.i(TAG, "event=call_signal_reconnect_started")
        val deferred = CompletableDeferred<Boolean>()
        // Stored before connectInternal runs so its completions reach this waiter.
        connectionDeferred = deferred
        // Runs in the caller's coroutine rather than on scope; newWebSocket returns at once and
        // the open or failure arrives later through the listener.
        connectInternal(gen)

        return try {
            // Any exception here, including the 10 s timeout or cancellation of the caller,
            // becomes a false result.
            withTimeout(10_000L) { deferred.await() }
        } catch (e: Exception) {
            Log.e(TAG, "reconnectSuspend: timeout/error: ${e.message}")
            log.e(TAG, "event=call_signal_reconnect_failed type=${e::class.java.simpleName} message=${e.message}")
            false
        }
    }

    /**
     * Non-suspending: a healthy socket triggers onConnected on the caller's thread; otherwise the
     * attempt runs on scope and this returns before it finishes.
     */
    fun connect() {
        if (isConnected && webSocket != null) {
            val healthy = try {
                webSocket?.send("{}") ?: false
            } catch (e: Exception) {
                false
            }
            if (healthy) {
                Log.d(TAG, "Reusing existing WS connection")
                log.i(TAG, "event=call_signal_connect_reused")
                onConnected?.invoke()
                return
            }
            Log.d(TAG, "Stale WS detected, reconnecting...")
            log.w(TAG, "event=call_signal_stale_socket_detected")
            // Cleared before closing so concurrent sendSignalSuspend calls skip the direct-send
            // attempt on this socket.
            isConnected = false
            webSocket?.close(1000, "Reconnecting")
            webSocket = null
        }
        val gen = connectGeneration.incrementAndGet()
        // Kept so disconnect can cancel an attempt still waiting for its token.
        connectJob = scope.launch { connectInternal(gen) }
    }

    private suspend fun connectInternal(gen: Int) {
        try {
            val token = auth.accessToken()
            // Completing with false lets a waiting reconnectSuspend return at once instead of
            // after its timeout.
            if (token == null) {
                Log.e(TAG, "No access token available")
                log.w(TAG, "event=call_signal_connect_skipped reason=no_access_token")
                connectionDeferred?.complete(false)
                return
            }

            val base = baseUrlProvider.baseUrl()
                .replace("http://", "ws://")
                .replace("https://", "wss://")
                .trimEnd('/')
            val url = "$base/chat/ws${if (presenceOff) "?presence=off" else ""}"

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .build()

            log.i(TAG, "event=call_signal_ws_connect_requested")
            // The token fetch may suspend; a newer attempt or disconnect in the meantime bumps the
            // generation, and this attempt then returns without touching the socket or the
            // deferred.
            if (gen != connectGeneration.get() || !currentCoroutineContext().isActive) return
            // cancel drops the previous socket and its queued frames immediately instead of
            // performing a close handshake.
            webSocket?.cancel()
            // All handlers share one client, its connection pool and its ping settings.
            webSocket = sharedClient.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    // Same monitor as disconnect, so an open either completes before disconnect
                    // bumps the generation or sees the bumped value and closes itself.
                    synchronized(this@CallSignalHandler) {
                        if (gen != connectGeneration.get()) {
                            ws.close(1000, "Reconnecting")
                            return
                        }
                        // A local server can open the socket before newWebSocket has returned.
                        webSocket = ws
                        isConnected = true
                    }
                    Log.d(TAG, "Call signaling WS connected")
                    log.iNow(TAG, "event=call_signal_ws_connected response_code=${response.code}")
                    // The hook runs before the waiter and onConnected are released, so it sees the
                    // socket first.
                    socketHook?.onSocketOpened(ws)
                    connectionDeferred?.complete(true)
                    onConnected?.invoke()
                }

                override fun onMessage(ws: WebSocket, text: String) {
                    // Runs on OkHttp's reader thread for this socket.
                    handleMessage(text)
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    // A superseded socket only notifies the hook; flags and the deferred belong to
                    // the current attempt.
                    if (gen != connectGeneration.get()) {
                        socketHook?.onSocketClosed(ws)
                        return
                    }
                    isConnected = false
                    socketHook?.onSocketClosed(ws)
                    Log.d(TAG, "Call signaling WS closed: $reason")
                    log.i(TAG, "event=call_signal_ws_closed code=$code reason=$reason")
                    // If onOpen already completed the deferred with true, this has no effect.
                    connectionDeferred?.complete(false)
                }

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    if (gen != connectGeneration.get()) {
                        socketHook?.onSocketClosed(ws)
                        return
                    }
                    isConnected = false
                    socketHook?.onSocketClosed(ws)
                    Log.e(TAG, "Call signaling WS error: ${t.message}")
                    // response is null when the failure happened before any HTTP response, logged
                    // as code -1.
                    log.e(TAG, "event=call_signal_ws_failed type=${t::class.java.simpleName} code=${response?.code ?: -1} message=${t.message}")
                    connectionDeferred?.complete(false)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Failed to connect call signaling: ${e.message}")
            log.e(TAG, "event=call_signal_connect_failed type=${e::class.java.simpleName} message=${e.message}")
            connectionDeferred?.complete(false)
        }
    }

    /**
     * Parse failures and exceptions are logged and swallowed so one bad frame cannot disturb the
     * socket listener.
     */
    internal fun handleMessage(text: String) {
        try {
            // Text the parser rejects is dropped without logging.
            val signal = parseCallSignalMessage(text) ?: return
            if (isDuplicateSignal(signal)) {
                Log.d(TAG, "Dropped duplicate signal: ${signal.type} (call_id=${signal.callId})")
                if (shouldLogCallSignal(signal.type)) {
                    log.i(TAG, "event=call_signal_duplicate_dropped type=${signal.type} call_id=${signal.callId}")
                }
                return
            }
            Log.d(TAG, "Received signal: ${signal.type} (call_id=${signal.callId})")
            if (shouldLogCallSignal(signal.type)) {
                log.i(TAG, "event=call_signal_received type=${signal.type} call_id=${signal.callId}")
            }
            if (!incomingSignalChannel.trySend(signal).isSuccess) {
                Log.e(TAG, "Failed to queue signal: ${signal.type} (call_id=${signal.callId})")
                if (shouldLogCallSignal(signal.type)) {
                    log.e(TAG, "event=call_signal_queue_failed type=${signal.type} call_id=${signal.callId}")
                }
            }
            // The callback still runs when queueing failed, so it may see signals the Flow never
            // delivers.
            onSignalReceived?.invoke(signal)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing call signal: ${e.message}")
            log.e(TAG, "event=call_signal_parse_failed type=${e::class.java.simpleName} message=${e.message}")
        }
    }

    /**
     * No reconnect or retry; the result is only logged, and success means the frame was queued.
     */
    fun sendSignal(
        type: String,
        callId: String,
        calleeId: String = "",
        callType: String = "",
        roomId: String = "",
        sdp: String = "",
        candidate: String = "",
        reason: String = "",
    ) {
        val message = buildSignalMessage(type, callId, calleeId, callType, roomId, sdp, candidate, reason)
        // Read once so the send uses a single reference even if another thread replaces the field.
        val ws = webSocket
        val ok = ws?.send(message) ?: false
        if (!ok) {
            Log.w(TAG, "sendSignal FAILED: $type (call_id=$callId) ws=${webSocket != null} connected=$isConnected")
            if (shouldLogCallSignal(type)) {
                log.w(TAG, "event=call_signal_send_failed type=$type call_id=$callId mode=fire_and_forget")
            }
        } else {
            Log.d(TAG, "Sent signal: $type (call_id=$callId)")
            if (shouldLogCallSignal(type)) {
                log.i(TAG, "event=call_signal_sent type=$type call_id=$callId mode=fire_and_forget")
            }
        }
    }

    /**
     * Tries a direct send when connected, then one more send after ensureConnected; returns true
     * once a send is queued, false after both fail.
     */
    suspend fun sendSignalSuspend(
        type: String,
        callId: String,
        calleeId: String = "",
        callType: String = "",
        roomId: String = "",
        sdp: String = "",
        candidate: String = "",
        reason: String = "",
    ): Boolean {
        val message = buildSignalMessage(type, callId, calleeId, callType, roomId, sdp, candidate, reason)
        if (isConnected && webSocket != null) {
            if (webSocket?.send(message) == true) {
                Log.d(TAG, "sendSignalSuspend: $type sent (attempt 1)")
                if (shouldLogCallSignal(type)) {
                    log.i(TAG, "event=call_signal_sent type=$type call_id=$callId mode=suspend attempt=1")
                }
                return true
            }
            Log.w(TAG, "sendSignalSuspend: $type failed (attempt 1), reconnecting...")
            if (shouldLogCallSignal(type)) {
                log.w(TAG, "event=call_signal_send_retry type=$type call_id=$callId after_attempt=1")
            }
        }
        // If the socket still answers the probe, ensureConnected returns true without
        // reconnecting, and this is just a second send on the same socket.
        if (ensureConnected() && webSocket?.send(message) == true) {
            Log.d(TAG, "sendSignalSuspend: $type sent (attempt 2)")
            if (shouldLogCallSignal(type)) {
                log.i(TAG, "event=call_signal_sent type=$type call_id=$callId mode=suspend attempt=2")
            }
            return true
        }
        Log.e(TAG, "sendSignalSuspend: $type FAILED after retry (call_id=$callId)")
        if (shouldLogCallSignal(type)) {
            log.e(TAG, "event=call_signal_send_failed type=$type call_id=$callId mode=suspend final=true")
        }
        return false
    }

    private fun buildSignalMessage(
        type: String,
        callId: String,
        calleeId: String,
        callType: String,
        roomId: String,
        sdp: String,
        candidate: String,
        reason: String,
    ): String {
        // The third and fifth CallSignal arguments are always empty here, and roomId is passed
        // before callType, unlike the parameter order.
        return buildCallSignalMessage(
            CallSignal(
                type,
                callId,
                "",
                calleeId,
                "",
                roomId,
                callType,
                sdp,
                candidate,
                reason,
            )
        )
    }

    /**
     * Cancels any pending attempt, closes the socket and empties the incoming queue; reconnecting
     * afterwards needs connect() or ensureConnected().
     */
    fun disconnect() {
        Log.d(TAG, "Disconnecting call signaling WS")
        log.i(TAG, "event=call_signal_ws_disconnect_requested")
        synchronized(this) {
            connectJob?.cancel()
            // After this bump the closing socket's listener takes the stale branch, so state is
            // reset directly below instead.
            connectGeneration.incrementAndGet()
        }
        // The hook is told before close, while the reference is still held.
        webSocket?.let { socketHook?.onSocketClosed(it) }
        try {
            webSocket?.close(1000, "Call ended")
        } catch (_: Exception) {
        }
        webSocket = null
        isConnected = false
        // Drain any signals still queued for the ended call.
        while (incomingSignalChannel.tryReceive().isSuccess) {
        }
    }

    companion object {
        private const val TAG = "CallSignal"
        /**
         * One client per process; the 30 s ping makes OkHttp fail a socket whose peer stops
         * answering, which reaches onFailure.
         */
        private val sharedClient = OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }
}
