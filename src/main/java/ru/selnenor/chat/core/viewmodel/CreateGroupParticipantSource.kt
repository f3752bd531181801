/*
 * Enumerates the four sources a participant can come from, stored in
 * CreateGroupParticipant.source.
 */
package ru.selnenor.chat.core.viewmodel

enum class CreateGroupParticipantSource {
    FAMILY,
    CONTACT,
    CHAT,
    SEARCH
}
