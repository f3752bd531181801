/*
 * Formatting helpers for the chat UI: group-creation role labels, media sizes, message times, mute
 * countdowns, media kind detection and styled message text. buildMentionAnnotatedString colors
 * URLs and @mentions and tags each URL with CHAT_URL_ANNOTATION_TAG, so a click handler can read
 * the URL back. Times are converted to the device's default zone.
 */
package ru.selnenor.chat.ui.util

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import ru.selnenor.chat.core.util.ChatLinkUtils
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipantSource
import ru.selnenor.chat.ui.R

/**
 * Tag under which each URL is stored in the annotated text, so readers must query this same tag.
 */
const val CHAT_URL_ANNOTATION_TAG = "chat_url"

/**
 * The label depends on where the participant was found. For CONTACT and SEARCH, the roles
 * "parent", "child" (and "bot" for SEARCH) pick a specific label, and any other or null role gets
 * the general one.
 */
fun createGroupRoleLabel(source: CreateGroupParticipantSource, role: String?, context: Context): String =
    when (source) {
        CreateGroupParticipantSource.FAMILY -> context.getString(R.string.chat_create_group_section_family)
        CreateGroupParticipantSource.CONTACT -> when (role) {
            "parent" -> context.getString(R.string.chat_role_contact_parent)
            "child" -> context.getString(R.string.chat_role_contact_child)
            else -> context.getString(R.string.chat_role_contact_active)
        }
        CreateGroupParticipantSource.CHAT -> context.getString(R.string.chat_create_group_section_chats)
        CreateGroupParticipantSource.SEARCH -> when (role) {
            "parent" -> context.getString(R.string.chat_role_found_parent)
            "child" -> context.getString(R.string.chat_role_found_child)
            "bot" -> context.getString(R.string.chat_role_found_bot)
            else -> context.getString(R.string.chat_role_found_generic)
        }
    }

/**
 * Zero or negative sizes give an empty string. Locale.US keeps a dot as the decimal separator. For
 * example, 1536 is 1.5 KB, which %.0f rounds to "2 KB", and 1572864 gives "1.5 MB".
 */
fun formatMediaSize(size: Long): String {
    if (size <= 0L) return ""
    if (size < 1024L) return "$size B"
    val kb = size / 1024.0
    if (kb < 1024.0) return String.format(Locale.US, "%.0f KB", kb)
    val mb = kb / 1024.0
    return String.format(Locale.US, "%.1f MB", mb)
}

private val TIME_HH_MM_FORMATTER = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Tries an Instant string first, then an offset date-time, then a raw text fallback.
 */
fun formatTime(isoTime: String): String {
    if (isoTime.isBlank()) return ""
    return try {
        val instant = Instant.parse(isoTime)
        val zoned = instant.atZone(ZoneId.systemDefault())
        zoned.format(TIME_HH_MM_FORMATTER)
    } catch (_: DateTimeParseException) {
        try {
            val offsetDateTime = OffsetDateTime.parse(isoTime)
            offsetDateTime.atZoneSameInstant(ZoneId.systemDefault()).format(TIME_HH_MM_FORMATTER)
        } catch (_: Exception) {
            // If neither parse works, it takes the five characters after "T", so "…T09:30:00" with
            // no offset yields "09:30" without zone conversion. A string with no "T" yields its
            // first five characters.
            isoTime.substringAfter("T").take(5)
        }
    }
}

/**
 * A mention is @ followed by 5 to 32 letters, digits or underscores. A longer run still matches
 * only its first 32 characters.
 */
private val mentionRegex = Regex("@([a-zA-Z0-9_]{5,32})")

fun buildMentionAnnotatedString(
    text: String,
    mentionColor: Color,
    defaultColor: Color,
    linkColor: Color = mentionColor,
): AnnotatedString = buildAnnotatedString {
    val urlSpans = ChatLinkUtils.urlSpansIn(text)
    val urlStyle = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)
    // Mentions that start inside a URL span are dropped, so an @ within a link keeps the link
    // style.
    val mentionRanges = mentionRegex.findAll(text)
        .filterNot { match -> urlSpans.any { span -> match.range.first in span.range } }
        .map { it.range to it.value }
    // URL and mention spans are merged and sorted by start position, and the Boolean marks URLs.
    val spans = (urlSpans.map { Triple(it.range, it.url, true) } +
        mentionRanges.map { (r, v) -> Triple(r, v, false) })
        .sortedBy { it.first.first }
    var cursor = 0
    for ((range, value, isUrl) in spans) {
        // A span that starts before the cursor overlaps text already emitted, so it is skipped.
        if (range.first < cursor) continue
        if (range.first > cursor) {
            withStyle(SpanStyle(color = defaultColor)) {
                append(text.substring(cursor, range.first))
            }
        }
        if (isUrl) {
            // The start offset is taken before appending, so the annotation covers exactly the
            // appended link text and stores the span's url value.
            val start = length
            withStyle(urlStyle) {
                append(text.substring(range.first, range.last + 1))
            }
            addStringAnnotation(CHAT_URL_ANNOTATION_TAG, value, start, length)
        } else {
            withStyle(SpanStyle(color = mentionColor, fontWeight = FontWeight.SemiBold)) {
                append(value)
            }
        }
        // The range end is inclusive, so the cursor moves one past it.
        cursor = range.last + 1
    }
    if (cursor < text.length) {
        withStyle(SpanStyle(color = defaultColor)) {
            append(text.substring(cursor))
        }
    }
}

fun formatMuteRemaining(context: Context, instantIso: String): String {
    // An unparseable instant is shown as not muted.
    val instant = runCatching { Instant.parse(instantIso) }.getOrNull()
        ?: return context.getString(R.string.chat_mute_short_off)
    val remaining = Duration.between(Instant.now(), instant)
    if (remaining.isZero || remaining.isNegative) {
        return context.getString(R.string.chat_mute_short_off)
    }
    val minutes = remaining.toMinutes()
    // A mute ending by 23:59 local time today is shown as a clock time. A later one is shown in
    // whole hours, or in minutes if under 60; for example, 150 minutes becomes 2 hours.
    val endOfToday = LocalDate.now(ZoneId.systemDefault())
        .atTime(23, 59)
        .atZone(ZoneId.systemDefault())
        .toInstant()
    return when {
        !instant.isAfter(endOfToday) -> {
            val time = instant.atZone(ZoneId.systemDefault()).toLocalTime()
            context.getString(R.string.chat_mute_until, time.hour, time.minute)
        }
        minutes >= 60 -> context.getString(R.string.chat_mute_for_hours, minutes / 60)
        else -> context.getString(R.string.chat_mute_for_minutes, minutes)
    }
}

/**
 * Checks in order of precedence: the explicit mediaType, then the MIME prefix, then the file
 * extension. It returns null if none match, and audio MIME types map to Voice.
 */
fun resolveChatMediaKind(mediaType: String?, mimeType: String?, fileName: String?): ChatMediaKind? {
    when (mediaType?.trim()?.lowercase(Locale.ROOT)) {
        "image" -> return ChatMediaKind.Image
        "video" -> return ChatMediaKind.Video
        "voice" -> return ChatMediaKind.Voice
    }

    val mime = mimeType?.trim()?.lowercase(Locale.ROOT).orEmpty()
    when {
        mime.startsWith("image/") -> return ChatMediaKind.Image
        mime.startsWith("video/") -> return ChatMediaKind.Video
        mime.startsWith("audio/") -> return ChatMediaKind.Voice
    }

    // The "" default means a name without a dot yields an empty extension, which gives null.
    return when (fileName?.substringAfterLast('.', "")?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
        "bmp", "gif", "heic", "heif", "jpg", "jpeg", "png", "webp" -> ChatMediaKind.Image
        "3gp", "m4v", "mkv", "mov", "mp4", "webm" -> ChatMediaKind.Video
        "aac", "m4a", "mp3", "ogg", "opus", "wav" -> ChatMediaKind.Voice
        else -> null
    }
}
