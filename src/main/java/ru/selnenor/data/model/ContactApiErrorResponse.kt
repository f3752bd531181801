/*
 * Holds an optional error string, which is null when none is given.
 */
package ru.selnenor.data.model

data class ContactApiErrorResponse(
    val error: String? = null,
)
