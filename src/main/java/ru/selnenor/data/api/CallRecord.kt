/*
 * Describes one call; room id, start time and end time are nullable, but duration is not.
 */
package ru.selnenor.data.api

data class CallRecord(
    val id: String,
    val caller_id: String,
    val callee_id: String,
    val room_id: String?,
    val call_type: String,
    val state: String,
    val started_at: String?,
    val ended_at: String?,
    val duration: Int,
    val created_at: String
)
