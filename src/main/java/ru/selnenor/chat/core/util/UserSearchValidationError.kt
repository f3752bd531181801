/*
 * Reasons a query is rejected; validateUserSearchQuery returns only EMPTY.
 */
package ru.selnenor.chat.core.util

enum class UserSearchValidationError {
    EMPTY,
    NOT_LETTER,
    INVALID_CHARS,
}
