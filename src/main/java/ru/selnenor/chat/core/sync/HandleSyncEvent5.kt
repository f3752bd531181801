/*
 * Accepts a JsonElement from a coroutine and finishes at once, leaving the element unread.
 */
package ru.selnenor.chat.core.sync

import com.google.gson.JsonElement

suspend fun handleSyncEvent5(element: JsonElement) {
}
