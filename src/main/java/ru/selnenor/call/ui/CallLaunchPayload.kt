/*
 * Holds five strings about one call: ids, caller name, call type and room.
 */
package ru.selnenor.call.ui

data class CallLaunchPayload(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val callType: String,
    val roomId: String
)
