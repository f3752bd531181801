/*
 * Connects one OkHttp per-room socket to the chat layer by forwarding its open, frame and failure
 * events to the constructor callbacks, each wrapped so an exception thrown by caller code is
 * caught rather than reaching OkHttp. The presence registry holds the socket from open until close
 * or failure and writes presence frames through the shared Gson instance. Logs shorten the room id
 * to eight characters.
 */
package ru.selnenor.chat.core.repository

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.presence.ChatPresenceRegistry

/**
 * Listener of one per-chat socket. Once open, the socket is registered with
 * [ChatPresenceRegistry], so it sends `presence_state {active}` now and on every foreground
 * change; it is unregistered when it fails or closes. Text frames are parsed as the
 * `{"type","payload"}` envelope and handed to [onFrame]; frames that are not such an object are
 * logged and dropped.
 */
internal class ChatRoomSocketListener(
    private val roomId: String,
    private val logger: ChatCoreLogger,
    private val onOpen: () -> Unit,
    private val onFailure: (Throwable) -> Unit,
    private val onFrame: (ChatSocketFrame) -> Unit,
) : WebSocketListener() {

    private val gson = Gson()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        logger.i(TAG, "event=chat_room_ws_open room_id=${roomId.take(8)} code=${response.code}")
        // The registry supplies the flag; with true the frame sent is
        // {"type":"presence_state","payload":{"active":true}}.
        ChatPresenceRegistry.registerSocket(webSocket) { active ->
            val frame = mapOf("type" to "presence_state", "payload" to mapOf("active" to active))
            webSocket.send(gson.toJson(frame))
        }
        // Registration comes first, so the initial presence frame goes out before the caller's
        // onOpen runs; a throwing callback is only logged.
        runCatching(onOpen).onFailure {
            logger.w(TAG, "event=chat_room_ws_open_callback_failed type=${it.javaClass.simpleName}")
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val root = runCatching { JsonParser.parseString(text) }.getOrNull()
        val obj = root?.takeIf { it.isJsonObject }?.asJsonObject
        // A non-string primitive such as 5 reads as "5"; an object or array gives null, so the
        // frame is dropped.
        val type = obj?.get("type")?.takeIf { it.isJsonPrimitive }?.asString
        if (obj == null || type.isNullOrBlank()) {
            logger.w(TAG, "event=chat_room_ws_frame_dropped room_id=${roomId.take(8)} len=${text.length}")
            return
        }
        // A JSON null payload becomes Kotlin null, so onFrame cannot tell it from a missing
        // payload; the raw text is passed too.
        val payload = obj.get("payload")?.takeIf { !it.isJsonNull }
        runCatching { onFrame(ChatSocketFrame(roomId, type, payload, text)) }.onFailure {
            logger.w(TAG, "event=chat_room_ws_frame_failed type=$type err=${it.javaClass.simpleName}")
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answering the peer's close with 1000 lets OkHttp finish the close handshake, after which
        // onClosed unregisters presence.
        webSocket.close(NORMAL_CLOSURE, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        ChatPresenceRegistry.unregisterSocket(webSocket)
        logger.i(TAG, "event=chat_room_ws_closed room_id=${roomId.take(8)} code=$code")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // OkHttp does not call onClosed after a failure, so this path unregisters itself.
        ChatPresenceRegistry.unregisterSocket(webSocket)
        logger.w(
            TAG,
            "event=chat_room_ws_failure room_id=${roomId.take(8)} type=${t.javaClass.simpleName} " +
                "code=${response?.code ?: 0}",
        )
        runCatching { onFailure(t) }
    }

    private companion object {
        const val TAG = "ChatRoomSocket"
        const val NORMAL_CLOSURE = 1000
    }
}
