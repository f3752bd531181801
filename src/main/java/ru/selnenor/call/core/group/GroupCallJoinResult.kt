/*
 * Models each possible outcome of joining a group call: only Joined carries a session, and
 * Unavailable may carry a message.
 */
package ru.selnenor.call.core.group

sealed interface GroupCallJoinResult {
  data class Joined(
    val session: GroupCallSession,
  ) : GroupCallJoinResult

  data object Busy : GroupCallJoinResult

  data object Ended : GroupCallJoinResult

  data object Full : GroupCallJoinResult

  data class Unavailable(
    val message: String? = null,
  ) : GroupCallJoinResult
}
