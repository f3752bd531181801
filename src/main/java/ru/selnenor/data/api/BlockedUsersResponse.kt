/*
 * Holds the blocked-user entries that the contact endpoints return.
 */
package ru.selnenor.data.api

data class BlockedUsersResponse(
    val blocked: List<BlockedUserEntry> = emptyList()
)
