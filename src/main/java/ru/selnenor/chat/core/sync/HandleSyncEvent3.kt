/*
 * Suspending function that accepts a Gson JsonElement and returns at once without reading it.
 */
package ru.selnenor.chat.core.sync

import com.google.gson.JsonElement

suspend fun handleSyncEvent3(element: JsonElement) {
}
