package ru.selnenor.chat.core.sync

import com.google.gson.JsonElement

/**
 * Receives a JsonElement from a coroutine and returns at once, ignoring its contents.
 */
suspend fun handleSyncEvent13(element: JsonElement) {
}
