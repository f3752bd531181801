/*
 * Separates query validation errors from failures reported while searching.
 */
package ru.selnenor.chat.core.util

sealed interface UserSearchError {
    data class InvalidQuery(val reason: UserSearchValidationError) : UserSearchError
    data class Failed(val reason: UserSearchFailure) : UserSearchError
}
