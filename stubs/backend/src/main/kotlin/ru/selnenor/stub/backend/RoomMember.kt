/*
 * Backend stand-in (stubs/backend), not the product's server: one member of a room.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/**
 * A member's role (`admin` or `member`) and the per-member state: accept state, read cursor,
 * notifications, chat-list pin, wallpaper override, clear-for-me point and hidden messages.
 */
class RoomMember(val userId: String, var role: String, val joinedAt: Instant) {
    var acceptState = "accepted"
    var hiddenAt: Instant? = null
    var lastReadSeq = 0L
    var lastReadMessageId: String? = null
    var notificationLevel: String? = null
    var mutedUntil: Instant? = null
    var pinnedOrder: Int? = null
    var wallpaperPreset: String? = null
    var wallpaperColor: String? = null
    var wallpaperImage: String? = null
    var clearedBeforeSeq = 0L
    val hiddenMessageIds = HashSet<String>()
}
