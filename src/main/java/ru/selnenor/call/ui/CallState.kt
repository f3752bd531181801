/*
 * Lifecycle phases of a call, from incoming or connecting through ended.
 */
package ru.selnenor.call.ui

enum class CallState {
    INCOMING,
    CONNECTING,
    RINGING,
    ACTIVE,
    RECONNECTING,
    ENDED,
}
