package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.delay

/**
 * Debounces the search: waits 250 ms, then runs the match for [trimmed].
 */
internal suspend fun BaseChatDetailViewModel.searchAfterDelay(trimmed: String) {
    // If the calling coroutine is cancelled during this wait, delay throws and runSearch never
    // runs.
    delay(250L)
    runSearch(trimmed)
}
