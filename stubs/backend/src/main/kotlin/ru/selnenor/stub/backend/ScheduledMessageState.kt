/*
 * Backend stand-in (stubs/backend), not the product's server: a scheduled message.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonElement
import java.time.Instant

/**
 * A message to send at [scheduledAt]; status `pending`, then `sent` or `cancelled`.
 */
class ScheduledMessageState(val id: String, val roomId: String, val senderId: String, val createdAt: Instant, var scheduledAt: Instant) {
    var clientId: String? = null
    var content = ""
    var replyToId: String? = null
    var entities: JsonElement? = null
    var status = "pending"
    var blobId: String? = null
    var mediaType: String? = null
    var updatedAt: Instant = createdAt
    var sentMessageId: String? = null
}
