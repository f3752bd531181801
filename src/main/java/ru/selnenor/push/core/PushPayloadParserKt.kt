@file:JvmName("PushPayloadParserKt")

package ru.selnenor.push.core

import org.json.JSONObject

/**
 * Absent and blank values both become null, e.g. "  " -> null.
 */
internal fun JSONObject.optNullableString(key: String): String? {
    val value = optString(key, "")
    return value.ifBlank { null }
}
