package ru.selnenor.chat.core.sync

import com.google.gson.JsonElement

/**
 * Suspending function whose empty body leaves the given JsonElement unread and returns
 * immediately.
 */
suspend fun handleSyncEvent15(element: JsonElement) {
}
