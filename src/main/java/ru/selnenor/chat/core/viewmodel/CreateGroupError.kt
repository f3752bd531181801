/*
 * Errors for group creation: two input checks and two failures carrying an optional message.
 */
package ru.selnenor.chat.core.viewmodel

sealed interface CreateGroupError {
    data object NameRequired : CreateGroupError
    data object ParticipantRequired : CreateGroupError
    data class LoadFailed(val serverMessage: String?) : CreateGroupError
    data class CreateFailed(val serverMessage: String?) : CreateGroupError
}
