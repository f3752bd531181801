package ru.selnenor.call.core.signaling

import okhttp3.WebSocket

/** Уведомления об открытии и закрытии signaling WebSocket. */
interface CallSignalSocketHook {
    /**
     * Called with the socket itself, so open and close events can be matched.
     */
    fun onSocketOpened(webSocket: WebSocket)
    fun onSocketClosed(webSocket: WebSocket)
}
