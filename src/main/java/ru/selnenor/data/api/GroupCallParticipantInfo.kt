/*
 * Holds one call participant's user id and an optional join time, which defaults to null.
 */
package ru.selnenor.data.api

data class GroupCallParticipantInfo(
    val user_id: String,
    val joined_at: String? = null
)
