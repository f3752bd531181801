package ru.selnenor.call.core.group

import io.livekit.android.room.track.VideoTrack

/**
 * Immutable UI snapshot of a single LiveKit participant.
 */
data class GroupCallParticipant(
  val identity: String,
  val name: String,
  val isLocal: Boolean,
  val isSpeaking: Boolean,
  val isMicrophoneEnabled: Boolean,
  val isCameraEnabled: Boolean,
  val videoTrack: VideoTrack?,
  val isFrontCamera: Boolean = true,
)
