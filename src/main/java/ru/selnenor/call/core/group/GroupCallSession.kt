/*
 * Holds one group call's identifiers, connection URL and token, participant ids and participant
 * limit.
 */
package ru.selnenor.call.core.group

data class GroupCallSession(
  val callId: String,
  val roomId: String,
  val callType: String,
  val started: Boolean,
  val wsUrl: String,
  val token: String,
  val participantUserIds: List<String>,
  val maxParticipants: Int,
)
