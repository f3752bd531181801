/*
 * Holds the group call and caller details that host group call intent builders receive.
 */
package ru.selnenor.push.core

data class PushGroupCallNotificationIntentSpec(
    val callId: String,
    val roomId: String,
    val roomTitle: String,
    val callType: String,
    val startedById: String,
    val startedByName: String
)
