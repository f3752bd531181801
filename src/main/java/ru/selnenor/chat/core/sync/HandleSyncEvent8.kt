/*
 * Accepts a name and an Int count, ignores both, and returns without suspending.
 */
package ru.selnenor.chat.core.sync

suspend fun handleSyncEvent8(name: String, count: Int) {
}
