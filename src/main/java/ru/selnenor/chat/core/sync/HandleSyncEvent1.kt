/*
 * Suspending function that always returns null and touches no state; callers still need a
 * coroutine.
 */
package ru.selnenor.chat.core.sync

suspend fun handleSyncEvent1(): Any? {
    return null
}
