package ru.selnenor.chat.core.util

import kotlin.ranges.IntRange

/**
 * Поиск ссылок в тексте сообщения.
 * Срезает завершающую пунктуацию, иначе в URL попадает лишний `.` / `)` в конце предложения.
 */
object ChatLinkUtils {

    private val URL_REGEX = Regex("""https?://\S+""")
    private val TRAILING_PUNCTUATION = charArrayOf('.', ',', ')', ']', '}', '"', '\'', '»')

    data class UrlSpan(val range: IntRange, val url: String)

    fun firstUrlIn(text: String): String? = urlSpansIn(text).firstOrNull()?.url

    fun urlSpansIn(text: String): List<UrlSpan> =
        URL_REGEX.findAll(text).mapNotNull { m ->
            val raw = m.value.trimEnd(*TRAILING_PUNCTUATION)
            if (raw.isEmpty()) null else UrlSpan(m.range.first until m.range.first + raw.length, raw)
        }.toList()
}
