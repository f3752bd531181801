/*
 * Data class holding a group flag and five strings, compared by value.
 */
package ru.selnenor.call.ui

data class OngoingCallDeepLink(
    val isGroup: Boolean,
    val callId: String,
    val roomId: String,
    val peerId: String,
    val displayName: String,
    val callType: String
)
