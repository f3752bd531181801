package ru.selnenor.chat.core.sync

import com.google.gson.JsonElement

/**
 * Suspending function that accepts a JsonElement and returns Unit without inspecting it.
 */
suspend fun handleSyncEvent11(element: JsonElement) {
}
