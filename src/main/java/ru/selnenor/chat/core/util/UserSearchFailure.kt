/*
 * Kinds of search failure; error texts map to the first three objects, else HttpError or
 * ServerMessage.
 */
package ru.selnenor.chat.core.util

sealed interface UserSearchFailure {
    data object QueryRequired : UserSearchFailure
    data object MustStartWithLetter : UserSearchFailure
    data object UserNotFound : UserSearchFailure
    data object Generic : UserSearchFailure
    data class HttpError(val code: Int) : UserSearchFailure
    data class ServerMessage(val message: String) : UserSearchFailure
}
