/*
 * Carries a group call's id, type and participant count for chat screen state.
 */
package ru.selnenor.chat.core.viewmodel

data class ActiveGroupCallInfo(
    val callId: String,
    val callType: String,
    val participantCount: Int,
)
