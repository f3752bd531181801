/*
 * Reconnect request that needs only a reason; callId defaults to null and the push flag to false.
 */
package ru.selnenor.call.core

data class CallReconnectRequest(
    val callId: String? = null,
    val reason: String,
    val triggeredByPush: Boolean = false
)
