/*
 * Carries two required strings: the display name and the username.
 */
package ru.selnenor.data.model

data class CompleteOnboardingRequest(
    val display_name: String,
    val username: String,
)
