/*
 * One participant record with user id, title, subtitle, optional role and source.
 */
package ru.selnenor.chat.core.viewmodel

data class CreateGroupParticipant(
    val userId: String,
    val title: String,
    val subtitle: String,
    val role: String? = null,
    val source: CreateGroupParticipantSource
)
