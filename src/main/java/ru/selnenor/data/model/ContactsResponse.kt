/*
 * Wraps a list of ContactSummary items, which defaults to an empty list.
 */
package ru.selnenor.data.model

data class ContactsResponse(
    val contacts: List<ContactSummary> = emptyList()
)
