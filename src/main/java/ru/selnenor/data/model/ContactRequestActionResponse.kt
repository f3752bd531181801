/*
 * Pairs an optional request summary with an optional contact, and either one may be null.
 */
package ru.selnenor.data.model

data class ContactRequestActionResponse(
    val request: ContactRequestSummary? = null,
    val contact: ContactSummary? = null,
)
