/*
 * Takes a Gson JsonElement; the empty body never reads it and returns Unit immediately.
 */
package ru.selnenor.chat.core.sync

import com.google.gson.JsonElement

suspend fun handleSyncEvent4(element: JsonElement) {
}
