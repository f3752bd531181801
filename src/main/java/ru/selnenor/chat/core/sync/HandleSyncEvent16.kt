package ru.selnenor.chat.core.sync

/**
 * Accepts one string value and returns Unit without reading it or suspending.
 */
suspend fun handleSyncEvent16(value: String) {
}
