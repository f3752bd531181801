/*
 * Groups contact requests into incoming and outgoing lists, each empty by default.
 */
package ru.selnenor.data.model

data class ContactRequestsResponse(
    val incoming: List<ContactRequestSummary> = emptyList(),
    val outgoing: List<ContactRequestSummary> = emptyList()
)
