package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.Message
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Turns the conversation, oldest message first, into the rows of the chat list in the same order:
 * a [ChatRenderEntry.DateHeader] before the first message of every local day, the
 * [ChatRenderEntry.UnreadDivider] right before [firstUnreadMessageId], and consecutive messages
 * that share a media group id folded into one [ChatRenderEntry.Group] (a group of one stays a
 * [ChatRenderEntry.Single]). The divider also cuts an album, so it never lands inside a group.
 */
fun buildChatRenderEntries(
    messages: List<Message>,
    firstUnreadMessageId: String?,
): List<ChatRenderEntry> {
    val entries = ArrayList<ChatRenderEntry>(messages.size + 8)
    var lastDay: Long? = null
    var pendingGroupId: String? = null
    val pendingGroup = ArrayList<Message>()

    fun flushGroup() {
        val groupId = pendingGroupId
        when {
            pendingGroup.isEmpty() -> Unit
            groupId == null || pendingGroup.size == 1 -> pendingGroup.forEach { entries += ChatRenderEntry.Single(it) }
            else -> entries += ChatRenderEntry.Group(groupId, pendingGroup.toList())
        }
        pendingGroup.clear()
        pendingGroupId = null
    }

    for (message in messages) {
        val day = messageEpochDay(message.createdAt)
        val newDay = day != null && day != lastDay
        val isFirstUnread = firstUnreadMessageId != null && message.id == firstUnreadMessageId
        val groupId = message.mediaGroupId?.takeIf { it.isNotBlank() }
        if (newDay || isFirstUnread || groupId == null || groupId != pendingGroupId) {
            flushGroup()
        }
        if (newDay) {
            entries += ChatRenderEntry.DateHeader(day!!)
            lastDay = day
        }
        if (isFirstUnread) entries += ChatRenderEntry.UnreadDivider
        if (groupId == null) {
            entries += ChatRenderEntry.Single(message)
        } else {
            pendingGroupId = groupId
            pendingGroup += message
        }
    }
    flushGroup()
    return entries
}

/**
 * The local calendar day of an ISO timestamp, as days since the epoch, or null when the text is
 * not a timestamp (a message without a time then joins the current day).
 */
internal fun messageEpochDay(createdAt: String): Long? {
    if (createdAt.isBlank()) return null
    val zone = ZoneId.systemDefault()
    return runCatching { Instant.parse(createdAt).atZone(zone).toLocalDate().toEpochDay() }
        .recoverCatching { OffsetDateTime.parse(createdAt).atZoneSameInstant(zone).toLocalDate().toEpochDay() }
        .recoverCatching { LocalDate.parse(createdAt.take(10)).toEpochDay() }
        .getOrNull()
}
