/*
 * Bundles family and contact participant lists, empty by default, plus an optional load failure.
 */
package ru.selnenor.chat.core.viewmodel

data class CreateGroupLocalParticipants(
    val family: List<CreateGroupParticipant> = emptyList(),
    val contacts: List<CreateGroupParticipant> = emptyList(),
    val loadError: CreateGroupError.LoadFailed? = null
)
