/*
 * Backend stand-in (stubs/backend), not the product's server: one open WebSocket of a client.
 */
package ru.selnenor.stub.backend

import okhttp3.WebSocket

/**
 * A client socket: the chat socket (no [roomId]), a per-chat socket ([roomId] set) or the call
 * signalling socket ([presenceOff]). It is registered when the upgrade is accepted; frames sent
 * before the handshake finishes ([open]) are queued, so nothing sent in between is lost. [active]
 * follows the client's `presence_state`.
 */
class ClientSocket(
    val id: Long,
    val userId: String,
    val deviceId: String,
    val roomId: String?,
    val presenceOff: Boolean,
) {
    var active = true
    val createdAt: Long = System.currentTimeMillis()
    private var ws: WebSocket? = null
    private val pending = ArrayList<String>()

    val opened: Boolean get() = ws != null

    fun send(text: String): Boolean {
        val w = ws ?: return pending.add(text)
        return w.send(text)
    }

    fun open(webSocket: WebSocket) {
        ws = webSocket
        pending.forEach { webSocket.send(it) }
        pending.clear()
    }

    fun close(code: Int, reason: String) {
        ws?.close(code, reason)
    }
}
