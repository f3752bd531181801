/*
 * Holds access and refresh tokens plus an email, with needs_onboarding defaulting to false.
 */
package ru.selnenor.data.model

data class MagicTokenResponse(
    val access_token: String,
    val refresh_token: String,
    val email: String,
    val needs_onboarding: Boolean = false
)
