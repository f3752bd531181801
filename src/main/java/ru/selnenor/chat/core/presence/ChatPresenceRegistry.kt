/*
 * Tracks whether the app is in the foreground and pushes each change to the socket callbacks
 * registered under caller-chosen keys. Callbacks are copied under the lock and run outside it on a
 * change. A new callback is called at once with the current state, inside the lock.
 */
package ru.selnenor.chat.core.presence

object ChatPresenceRegistry {

    private val lock = Any()
    private val senders = linkedMapOf<Any, (Boolean) -> Unit>()

    @Volatile
    private var appForeground = false

    fun isAppForeground() = appForeground

    fun setAppForeground(active: Boolean) {
        val snapshot = synchronized(lock) {
            // Setting the same state again returns early, so callbacks fire only on a real change.
            if (appForeground == active) return
            appForeground = active
            senders.values.toList()
        }
        snapshot.forEach { send ->
            runCatching { send(active) }
        }
    }

    fun registerSocket(key: Any, sender: (Boolean) -> Unit) {
        synchronized(lock) {
            senders[key] = sender
            runCatching { sender(appForeground) }
        }
    }

    fun unregisterSocket(key: Any) {
        synchronized(lock) {
            senders.remove(key)
        }
    }
}
