package ru.selnenor.data.model

/**
 * The token of a magic sign-in link, exchanged for a session.
 */
data class VerifyMagicRequest(
    val token: String,
)
