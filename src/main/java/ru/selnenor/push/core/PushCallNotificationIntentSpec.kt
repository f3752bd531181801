/*
 * Bundles call, caller and room fields for a call notification intent; pending defaults false.
 */
package ru.selnenor.push.core

data class PushCallNotificationIntentSpec(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val callType: String,
    val roomId: String,
    val pending: Boolean = false,
    val missedNotificationId: Int = 0,
)
