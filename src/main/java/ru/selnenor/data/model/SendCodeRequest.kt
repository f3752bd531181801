package ru.selnenor.data.model

/**
 * Asks the server to mail a sign-in code to [email].
 */
data class SendCodeRequest(
    val email: String,
)
