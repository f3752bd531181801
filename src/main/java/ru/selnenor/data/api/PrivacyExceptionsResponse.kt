/*
 * Wraps a list of privacy exception entries, which defaults to empty.
 */
package ru.selnenor.data.api

data class PrivacyExceptionsResponse(
    val exceptions: List<PrivacyExceptionEntry> = emptyList()
)
