/*
 * Maps transport name strings to push transports, ignoring case and surrounding whitespace.
 */
package ru.selnenor.push.core

enum class PushTransport(val wireName: String) {
    GOOGLE("google"),
    RUSTORE("rustore"),
    WEBSOCKET("websocket"),
    ;

    companion object {
        fun fromWireName(value: String?): PushTransport? {
            val normalized = value?.trim()?.lowercase()
            // Returns null, not a default, when nothing matches, including null input.
            return entries.firstOrNull { it.wireName == normalized }
        }
    }
}
