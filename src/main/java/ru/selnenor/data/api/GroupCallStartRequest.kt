/*
 * Wraps a single call type string, used when starting a group call.
 */
package ru.selnenor.data.api

data class GroupCallStartRequest(
    val call_type: String
)
