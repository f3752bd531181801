/*
 * Backend stand-in (stubs/backend), not the product's server: frames from a client socket.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The listener of one accepted client [socket] (chat, per-chat or call signalling), registered
 * with the hub when the upgrade was accepted. Client frames are
 * `{"type","payload"}`: `presence_state {active}` sets presence (ignored on `presence=off`
 * sockets), `typing {room_id, is_typing?}` is relayed to the room, `call_*` go to [CallSignaling];
 * the `{}` liveness probe and other types are ignored.
 */
class ChatSocketListener(private val ctx: StubContext, attached: ClientSocket) : WebSocketListener() {
    private var socket: ClientSocket? = attached
    private val userId = attached.userId
    private val deviceId = attached.deviceId
    private val roomId = attached.roomId
    private val presenceOff = attached.presenceOff

    override fun onOpen(webSocket: WebSocket, response: Response) {
        synchronized(ctx.store.lock) {
            val s = socket ?: return
            s.open(webSocket)
            StubLog.event("ws_open", "user_id" to userId, "device_id" to deviceId, "room_id" to roomId, "presence_off" to presenceOff)
            ctx.engine.deliverPending(userId)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        synchronized(ctx.store.lock) {
            val s = socket ?: return
            val root = JsonKit.parse(text)?.takeIf { it.isJsonObject }?.asJsonObject ?: return
            val type = root.str("type") ?: return
            val payload = root.objOrNull("payload") ?: JsonObject()
            when {
                type == "presence_state" -> if (!s.presenceOff) ctx.hub.setActive(s, payload.bool("active") ?: true)
                type == "typing" -> {
                    val room = payload.str("room_id") ?: roomId ?: return
                    ctx.engine.typing(userId, room, payload.bool("is_typing") ?: true)
                }
                type.startsWith("call_") -> ctx.calls.onFrame(s, type, payload)
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop("closed_$code")

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(t.javaClass.simpleName)

    private fun drop(reason: String) {
        synchronized(ctx.store.lock) {
            val s = socket ?: return
            socket = null
            ctx.hub.detach(s)
            StubLog.event("ws_closed", "user_id" to userId, "device_id" to deviceId, "room_id" to roomId, "reason" to reason)
        }
    }
}
