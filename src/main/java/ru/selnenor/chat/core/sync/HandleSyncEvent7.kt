/*
 * Takes a name and a string list; the empty body uses neither and returns.
 */
package ru.selnenor.chat.core.sync

suspend fun handleSyncEvent7(name: String, list: List<String>) {
}
