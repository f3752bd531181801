/*
 * Backend stand-in (stubs/backend), not the product's server: a chat room.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/**
 * A room (`private`, `group` or `saved`) with its members and messages (in send order; [nextSeq]
 * numbers them).
 */
class RoomState(val id: String, val type: String, var name: String, val createdAt: Instant, val createdBy: String) {
    var description: String? = null
    var avatarUrl: String? = null
    var allowedReactions: List<String>? = null
    var autoDeleteTtl: Int? = null
    var lastActivity: Instant = createdAt
    var nextSeq = 1L
    val members = LinkedHashMap<String, RoomMember>()
    val messages = ArrayList<StoredMessage>()
}
