/*
 * Holds group call screen state; mute and camera flags come from the local participant.
 */
package ru.selnenor.call.ui

import ru.selnenor.call.core.group.GroupCallEndReason
import ru.selnenor.call.core.group.GroupCallParticipant

/** UI state of a group call. */
data class GroupCallUiState(
    val phase: GroupCallPhase = GroupCallPhase.JOINING,
    val callId: String = "",
    val participants: List<GroupCallParticipant> = emptyList(),
    val isSpeakerOn: Boolean = true,
    val endReason: GroupCallEndReason = GroupCallEndReason.ROOM_CLOSED,
    val otherCallTitle: String = "",
) {
    /**
     * True only when a local participant exists with its microphone off; no local participant
     * gives false.
     */
    val isMuted: Boolean get() = participants.firstOrNull { it.isLocal }?.let { !it.isMicrophoneEnabled } ?: false
    /**
     * Likewise false when no participant is local.
     */
    val isCameraOn: Boolean get() = participants.firstOrNull { it.isLocal }?.let { it.isCameraEnabled } ?: false
}
