/*
 * Holds access and refresh tokens, with needs_onboarding defaulting to false in Kotlin
 * construction.
 */
package ru.selnenor.data.model

data class TokenResponse(
    val access_token: String,
    val refresh_token: String,
    val needs_onboarding: Boolean = false
)
