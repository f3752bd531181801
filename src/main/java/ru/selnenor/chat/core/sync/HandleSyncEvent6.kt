/*
 * Suspending handler whose empty body ignores the given JsonElement and completes right away.
 */
package ru.selnenor.chat.core.sync

import com.google.gson.JsonElement

suspend fun handleSyncEvent6(element: JsonElement) {
}
