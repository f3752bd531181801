/*
 * Says whether a group call is active; every other field is nullable and defaults to null.
 */
package ru.selnenor.data.api

data class GroupCallActiveResponse(
    val active: Boolean,
    val call_id: String? = null,
    val call_type: String? = null,
    val started_by: String? = null,
    val started_at: String? = null,
    val participants: List<GroupCallParticipantInfo>? = null
)
