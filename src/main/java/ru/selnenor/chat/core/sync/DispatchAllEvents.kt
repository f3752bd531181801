package ru.selnenor.chat.core.sync

/**
 * Проходит по всему списку событий и диспатчит их строго последовательно, по одному.
 */
suspend fun SyncEventDispatcher.dispatchAllEvents(events: List<SyncApi.SyncEvent>) {
    // A throwing dispatch aborts the loop, so later events stay undispatched.
    events.forEach { event ->
        dispatch(event)
    }
}
