package ru.selnenor.chat.core.sync

import com.google.gson.JsonElement

/**
 * Accepts a Gson JsonElement; nothing in the empty body reads it, so calls end immediately.
 */
suspend fun handleSyncEvent12(element: JsonElement) {
}
