package ru.selnenor.chat.ui.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Подсвечивает регистронезависимые вхождения [query] в [text]. Возвращает
 * [AnnotatedString] с применённым [matchStyle] на каждом совпадении.
 *
 * При пустом/пробельном [query] возвращает текст без подсветки (только с [baseStyle], если задан).
 */
fun highlightMatches(
    text: String,
    query: String,
    matchStyle: SpanStyle,
    baseStyle: SpanStyle? = null,
): AnnotatedString {
    return buildAnnotatedString {
        // The base style wraps only the plain text, so match styles added afterwards are layered
        // over it.
        if (baseStyle != null) pushStyle(baseStyle)
        append(text)
        if (baseStyle != null) pop()

        if (query.isBlank()) return@buildAnnotatedString
        // Escaping makes characters like '.' or '*' match literally. Trimming lets "cat " still
        // match "cat".
        val escaped = Regex.escape(query.trim())
        val regex = Regex(escaped, RegexOption.IGNORE_CASE)
        regex.findAll(text).forEach { match ->
            addStyle(matchStyle, match.range.first, match.range.last + 1)
        }
    }
}
