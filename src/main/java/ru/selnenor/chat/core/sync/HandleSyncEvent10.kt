package ru.selnenor.chat.core.sync

/**
 * Takes four strings; the empty body reads none of them and completes at once.
 */
suspend fun handleSyncEvent10(first: String, second: String, third: String, fourth: String) {
}
