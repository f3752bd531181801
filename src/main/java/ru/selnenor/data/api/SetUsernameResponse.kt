package ru.selnenor.data.api

/**
 * The username the server now holds for the user.
 */
data class SetUsernameResponse(
    val username: String,
)
