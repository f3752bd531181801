package ru.selnenor.chat.ui.util

import android.content.Context
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.selnenor.chat.ui.R

private val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

private val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Текст статуса «последний раз в сети»: только что / N минут назад / сегодня в HH:mm /
 * вчера в HH:mm / дата; при отсутствии или ошибке разбора — «недавно».
 * Signature принимает [Context] чтобы резолвить строки через string resources.
 */
fun formatLastSeenText(context: Context, lastSeenIso: String?): String {
    // A null or unparsable timestamp falls back to "recently" instead of throwing.
    val parsed = lastSeenIso?.let { runCatching { Instant.parse(it) }.getOrNull() }
    if (parsed == null) return context.getString(R.string.chat_status_last_seen_recently)
    val now = Instant.now()
    // toMinutes truncates, so 59 s gives 0 ("just now") and 61 min 59 s gives 61. A future
    // timestamp gives a negative count, which also shows as "just now".
    val minutes = Duration.between(parsed, now).toMinutes()
    if (minutes < 1L) return context.getString(R.string.chat_status_last_seen_just_now)
    if (minutes < 60L) return context.getString(R.string.chat_status_last_seen_minutes, minutes)

    // Today and yesterday are decided by the device's time zone, so the boundary is local
    // midnight.
    val zone = ZoneId.systemDefault()
    val seenDate = parsed.atZone(zone).toLocalDate()
    val todayDate = now.atZone(zone).toLocalDate()
    val timeLabel = parsed.atZone(zone).format(TIME_FORMATTER)
    return when (seenDate) {
        todayDate -> context.getString(R.string.chat_status_last_seen_at, timeLabel)
        todayDate.minusDays(1) -> context.getString(R.string.chat_status_last_seen_yesterday, timeLabel)
        else -> context.getString(R.string.chat_status_last_seen_date, seenDate.format(DATE_FORMATTER))
    }
}
