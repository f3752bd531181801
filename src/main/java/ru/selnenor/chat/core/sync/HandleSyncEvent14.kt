package ru.selnenor.chat.core.sync

/**
 * Takes a name, a Boolean flag and a Long count; the empty body ignores all three.
 */
suspend fun handleSyncEvent14(name: String, flag: Boolean, count: Long) {
}
