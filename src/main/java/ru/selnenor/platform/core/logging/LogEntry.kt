/*
 * One log record, with optional device info and timestamp.
 */
package ru.selnenor.platform.core.logging

data class LogEntry(
    val level: String,
    val tag: String,
    val message: String,
    val device_info: String? = null,
    val timestamp: String? = null,
)
