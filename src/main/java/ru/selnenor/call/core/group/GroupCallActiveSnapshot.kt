package ru.selnenor.call.core.group

/**
 * Only active is required; the other fields default to null or an empty list.
 */
data class GroupCallActiveSnapshot(
  val active: Boolean,
  val callId: String? = null,
  val callType: String? = null,
  val startedBy: String? = null,
  val participantUserIds: List<String> = emptyList(),
)
