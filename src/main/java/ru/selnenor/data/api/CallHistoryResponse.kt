/*
 * Carries the list of call records that the history request returns.
 */
package ru.selnenor.data.api

data class CallHistoryResponse(
    val calls: List<CallRecord>
)
