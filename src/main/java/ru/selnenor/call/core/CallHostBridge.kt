package ru.selnenor.call.core

/**
 * Host application bridge for call reconnect requests.
 */
interface CallHostBridge {
    /**
     * Implemented by the host app; callId in the request may be null.
     */
    fun requestCallReconnect(request: CallReconnectRequest)
}
