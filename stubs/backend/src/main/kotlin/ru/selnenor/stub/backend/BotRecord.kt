/*
 * Backend stand-in (stubs/backend), not the product's server: a bot.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import java.time.Instant

/**
 * A bot account owned by a user; [updates] queues the inline-button presses the bot should
 * see until its token drains them.
 */
class BotRecord(val id: String, val userId: String, val ownerId: String, val username: String, val token: String, val createdAt: Instant) {
    var active = true
    var chatRoomId: String? = null
    val updates = ArrayDeque<JsonObject>()
}
