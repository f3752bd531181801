/*
 * Formats an event and its fields as space-separated key=value text, so a null field gives e.g.
 * event=x id=null.
 */
package ru.selnenor.push.core

fun formatPushLogMessage(
    event: String,
    fields: Map<String, String?> = emptyMap()
): String {
    if (fields.isEmpty()) {
        return "event=$event"
    }
    return buildString {
        append("event=").append(event)
        fields.forEach { (key, value) ->
            append(' ')
            append(key).append('=').append(value)
        }
    }
}
