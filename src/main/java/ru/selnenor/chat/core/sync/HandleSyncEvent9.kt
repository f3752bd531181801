package ru.selnenor.chat.core.sync

/**
 * Receives two strings from a coroutine caller and returns immediately without using them.
 */
suspend fun handleSyncEvent9(first: String, second: String) {
}
