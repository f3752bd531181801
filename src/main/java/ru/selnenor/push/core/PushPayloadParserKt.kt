@file:JvmName("PushPayloadParserKt")

package ru.selnenor.push.core

import org.json.JSONObject

/**
 * Absent, JSON null and blank values all become null, e.g. "  " -> null.
 */
internal fun JSONObject.optNullableString(key: String): String? {
    // optString turns a JSON null into the text "null".
    if (isNull(key)) return null
    val value = optString(key, "")
    return value.ifBlank { null }
}
