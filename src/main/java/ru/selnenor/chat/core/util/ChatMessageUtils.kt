/*
 * Applies list-wide transforms to chat messages and returns copies instead of mutating them.
 * Statuses are ranked read above delivered above everything else, and a status update only moves a
 * message upward. Reply previews are filled in only from messages in the same list. Reply counts
 * are tallied from replyTo links.
 */
package ru.selnenor.chat.core.util

import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.ReplyInfo

object ChatMessageUtils {

    /**
     * Any status other than read or delivered ranks 1, so such statuses never upgrade one another.
     */
    fun messageStatusRank(status: String): Int = when (status) {
        "read" -> 3
        "delivered" -> 2
        else -> 1
    }

    fun hydrateReplyPreviews(messages: List<Message>): List<Message> {
        if (messages.isEmpty()) return messages
        val byId = HashMap<String, Message>(messages.size).apply {
            for (m in messages) put(m.id, m)
        }
        var changed = false
        val out = messages.map { m ->
            val r = m.replyTo ?: return@map m
            // Only replies with neither a sender name nor content are filled in, and only when
            // their target is in this list.
            val empty = (r.senderName.isNullOrEmpty()) && r.content.isEmpty()
            if (!empty) return@map m
            val target = byId[r.messageId] ?: return@map m
            changed = true
            m.copy(
                replyTo = ReplyInfo(
                    messageId = r.messageId,
                    senderId = target.senderId,
                    senderName = target.senderName,
                    content = target.content
                )
            )
        }
        // Returns the input list itself when no reply was filled in.
        return if (changed) out else messages
    }

    fun calculateReplyCounts(messages: List<Message>): List<Message> {
        val counts = LinkedHashMap<String, Int>()
        for (m in messages) {
            m.replyTo?.let { parent ->
                counts[parent.messageId] = (counts[parent.messageId] ?: 0) + 1
            }
        }
        // Only messages that have replies get replyCount set; all others keep their current value.
        return messages.map { m ->
            if (m.id in counts) m.copy(replyCount = counts[m.id] ?: 0) else m
        }
    }

    fun applyMessageStatusUpdate(
        messages: List<Message>,
        messageIdsToUpdate: Collection<String>,
        newStatus: String
    ): List<Message> {
        if (messageIdsToUpdate.isEmpty()) return messages
        val idSet = messageIdsToUpdate.toSet()
        val newRank = messageStatusRank(newStatus)
        var changed = false
        val out = messages.map { m ->
            if (m.id !in idSet) return@map m
            // For example, delivered (2) to read (3) is applied, while read to delivered is
            // ignored.
            if (newRank <= messageStatusRank(m.status)) return@map m
            changed = true
            m.copy(status = newStatus, reactions = m.reactions ?: emptyList())
        }
        return if (changed) out else messages
    }

    /** Новый статус выше текущего. */
    fun isStatusUpgrade(currentStatus: String, incomingStatus: String): Boolean =
        messageStatusRank(incomingStatus) > messageStatusRank(currentStatus)
}
