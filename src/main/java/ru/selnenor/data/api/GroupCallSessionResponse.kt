/*
 * Group call session data: call and room ids, call type, a started flag, socket URL and token,
 * with optional participants and a max that defaults to zero.
 */
package ru.selnenor.data.api

data class GroupCallSessionResponse(
    val call_id: String,
    val room_id: String,
    val call_type: String,
    val started: Boolean,
    val ws_url: String,
    val token: String,
    val participants: List<GroupCallParticipantInfo>? = null,
    val max: Int = 0
)
