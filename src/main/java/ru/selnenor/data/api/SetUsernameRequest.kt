package ru.selnenor.data.api

/**
 * The username to claim, without the leading @.
 */
data class SetUsernameRequest(
    val username: String,
)
