/*
 * Wraps a list of ContactRequestSummary items, which is empty when none is passed.
 */
package ru.selnenor.data.model

data class GuardianContactRequestsResponse(
    val requests: List<ContactRequestSummary> = emptyList()
)
