/*
 * Backend stand-in (stubs/backend), not the product's server: a stored message.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant

/**
 * A message and everything attached to it: media (a stored blob or an outside URL), reply,
 * forward, reactions, poll, checklist, location, call record, pin, expiry and delivery.
 */
class StoredMessage(val id: String, val roomId: String, val senderId: String, val seq: Long, val createdAt: Instant) {
    var senderName = ""
    var content = ""
    var clientId: String? = null
    var mediaType: String? = null
    var blobId: String? = null
    var thumbBlobId: String? = null
    var externalMediaUrl: String? = null
    var mediaFileName: String? = null
    var mediaMimeType: String? = null
    var mediaFileSize = 0L
    var mediaWidth: Int? = null
    var mediaHeight: Int? = null
    var mediaBlurHash: String? = null
    var isRound = false
    var status = "sent"
    var isBot = false
    var silent = false
    var replyMarkup: JsonElement? = null
    var entities: JsonElement? = null
    var deleted = false
    var editDate: Instant? = null
    var replyToId: String? = null
    var forwardFromUserId: String? = null
    var forwardFromUserName: String? = null
    var forwardDate = 0L
    var mediaGroupId: String? = null
    var voiceDurationMs: Int? = null
    var voiceWaveform: String? = null
    var poll: PollState? = null
    var checklist: ChecklistState? = null
    var geoLatitude: Double? = null
    var geoLongitude: Double? = null
    var geoTitle: String? = null
    var call: JsonObject? = null
    var pinnedBy: String? = null
    var pinnedAt: Instant? = null
    var expiresAt: Instant? = null
    val reactions = ArrayList<ReactionRecord>()
    /** Users who saw the reactions on this message. */
    val reactionViewers = HashSet<String>()
    val deliveredTo = HashSet<String>()
    val readBy = HashSet<String>()
}
