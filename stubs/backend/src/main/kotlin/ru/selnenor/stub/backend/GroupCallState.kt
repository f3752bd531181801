/*
 * Backend stand-in (stubs/backend), not the product's server: a group call.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/** The active group call of a room and who is in it. */
class GroupCallState(val callId: String, val roomId: String, val callType: String, val startedBy: String, val startedAt: Instant) {
    val participants = LinkedHashMap<String, Instant>()
    val everJoined = LinkedHashSet<String>()
}
