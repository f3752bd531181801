/*
 * Bundles a group call's id, room id, room title and call type.
 */
package ru.selnenor.call.ui

data class GroupCallLaunchPayload(
    val callId: String,
    val roomId: String,
    val roomTitle: String,
    val callType: String,
)
