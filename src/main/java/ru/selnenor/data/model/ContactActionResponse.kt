/*
 * Wraps one optional ContactSummary, which stays null unless one is passed.
 */
package ru.selnenor.data.model

data class ContactActionResponse(
    val contact: ContactSummary? = null,
)
