/*
 * Models one stored chat message with integer status and read-state codes, optional JSON text
 * fields for richer content, and a mapping from status strings to those codes. A message built
 * with defaults starts as sending and unread, with the pending sequence value.
 */
package ru.selnenor.chat.core.database.entity

import java.util.Locale

/**
 * rowId defaults to 0 and serverSeq to Long.MAX_VALUE, the same value as PENDING_SEQ, which is
 * larger than any other Long, so ordering by serverSeq places such a message after every numbered
 * one.
 */
data class MessageEntity(
    val rowId: Long = 0,
    val clientId: String,
    val serverId: String?,
    val chatId: String,
    val senderId: String,
    val senderName: String? = null,
    val body: String,
    val createdAt: Long,
    val editDate: Long? = null,
    val isDeleted: Boolean = false,
    val isBot: Boolean = false,
    val serverSeq: Long = Long.MAX_VALUE,
    val status: Int = STATUS_SENDING,
    val readState: Int = READ_STATE_UNREAD,
    val replyToId: String? = null,
    val replyToSenderName: String? = null,
    val replyToBody: String? = null,
    val replyCount: Int = 0,
    val reactionViewedByMe: Boolean = false,
    val mediaGroupId: String? = null,
    val forwardFromUserId: String? = null,
    val forwardFromUserName: String? = null,
    val forwardDate: Long = 0L,
    val entitiesJson: String? = null,
    val replyMarkupJson: String? = null,
    val pollJson: String? = null,
    val checklistJson: String? = null,
    val geoJson: String? = null,
    val callJson: String? = null
) {
    companion object {
        /**
         * Codes 0 to 3 rise as delivery progresses, while failure sits outside that range at -1.
         */
        const val STATUS_SENDING = 0
        const val STATUS_SENT = 1
        const val STATUS_DELIVERED = 2
        const val STATUS_READ = 3
        const val STATUS_FAILED = -1

        const val READ_STATE_UNREAD = 0
        const val READ_STATE_READ = 1

        /** Sentinel for pending messages not yet assigned a server seq. */
        const val PENDING_SEQ = Long.MAX_VALUE

        /**
         * Matching ignores case under Locale.ROOT, so "Read" gives 3, and any unrecognized string,
         * including "sending", yields STATUS_SENT rather than an error.
         */
        fun wsStatusToCode(wsStatus: String): Int = when (wsStatus.lowercase(Locale.ROOT)) {
            "sent" -> STATUS_SENT
            "delivered" -> STATUS_DELIVERED
            "read" -> STATUS_READ
            "failed" -> STATUS_FAILED
            else -> STATUS_SENT
        }
    }
}
