/*
 * Converts message timestamps to local calendar days and counts day changes across a message list;
 * a message whose timestamp cannot be parsed is skipped without resetting the last seen day.
 */
package ru.selnenor.chat.core.util

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import ru.selnenor.chat.core.model.Message

fun messageEpochDay(iso: String, zone: ZoneId = ZoneId.systemDefault()): Long? {
    if (iso.isBlank()) return null
    // Tries Instant parsing first and then OffsetDateTime; if both fail, the result is null.
    return runCatching {
        Instant.parse(iso).atZone(zone).toLocalDate().toEpochDay()
    }.recoverCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(zone).toLocalDate().toEpochDay()
    }.getOrNull()
}

/**
 * Сколько раз меняется календарный день в сообщениях после [fromIndex].
 * Сообщения с неразбираемой датой пропускаются.
 */
fun countDayBoundariesAfter(
    messages: List<Message>,
    fromIndex: Int,
    zone: ZoneId = ZoneId.systemDefault()
): Int {
    // There must be at least one message after fromIndex: with 3 messages, only indices 0 and 1
    // pass.
    if (fromIndex !in 0..<messages.lastIndex) return 0
    var count = 0
    var lastDay = messageEpochDay(messages[fromIndex].createdAt, zone)
    for (i in (fromIndex + 1)..<messages.size) {
        val day = messageEpochDay(messages[i].createdAt, zone) ?: continue
        // If the starting day is null, the first parsed day counts as one change.
        if (lastDay == null || day != lastDay) count++
        lastDay = day
    }
    return count
}
