/*
 * Immutable snapshot of loaded call records with flags for loading, paging and refresh failure.
 */
package ru.selnenor.data.calls

import ru.selnenor.data.api.CallRecord

data class CallHistoryState(
    val calls: List<CallRecord> = emptyList(),
    val loaded: Boolean = false,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val refreshFailed: Boolean = false,
)
