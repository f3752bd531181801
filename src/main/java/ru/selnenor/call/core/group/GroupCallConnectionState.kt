/*
 * Lists the connection states of a group call, from idle through failed.
 */
package ru.selnenor.call.core.group

enum class GroupCallConnectionState {
  IDLE,
  CONNECTING,
  CONNECTED,
  RECONNECTING,
  DISCONNECTED,
  FAILED,
}
