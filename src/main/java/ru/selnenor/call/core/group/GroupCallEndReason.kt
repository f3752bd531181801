/*
 * Names the three reasons a group call can end.
 */
package ru.selnenor.call.core.group

enum class GroupCallEndReason {
  ROOM_CLOSED,
  DUPLICATE_JOIN,
  CONNECTION_LOST,
}
