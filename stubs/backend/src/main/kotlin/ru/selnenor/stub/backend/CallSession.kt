/*
 * Backend stand-in (stubs/backend), not the product's server: a 1:1 call.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/**
 * A 1:1 call. States: `ringing`, `active`, then `answered` (ended after being answered), `missed`,
 * `declined` or `busy`.
 */
class CallSession(
    val id: String,
    val callerId: String,
    val calleeId: String,
    val roomId: String,
    val callType: String,
    val createdAt: Instant,
) {
    var state = "ringing"
    var startedAt: Instant? = null
    var endedAt: Instant? = null

    fun peerOf(userId: String): String = if (userId == callerId) calleeId else callerId
    val open: Boolean get() = state == "ringing" || state == "active"
}
