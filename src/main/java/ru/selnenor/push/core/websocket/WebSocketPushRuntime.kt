/*
 * Holds one process-wide host configuration that configure replaces and other code reads.
 */
package ru.selnenor.push.core.websocket

object WebSocketPushRuntime {
    @Volatile
    var hostConfig: WebSocketPushHostConfig? = null
        private set

    fun configure(config: WebSocketPushHostConfig) {
        hostConfig = config
    }
}
