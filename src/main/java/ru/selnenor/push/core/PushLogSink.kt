/*
 * Receives push events with optional key-value fields at info or warning level.
 */
package ru.selnenor.push.core

interface PushLogSink {
    fun info(event: String, fields: Map<String, String?> = emptyMap())
    fun warn(event: String, fields: Map<String, String?> = emptyMap())
}
