/*
 * Immutable onboarding screen state: current step, entered profile fields, username availability
 * check, validation errors, and saving and finish-failure flags.
 */
package ru.selnenor.ui.onboarding

/**
 * Defaults give the starting state: PROFILE step, empty names, no availability result and no
 * errors.
 */
data class OnboardingUiState(
    val step: OnboardingStep = OnboardingStep.PROFILE,
    val displayName: String = "",
    val username: String = "",
    val avatarIcon: String = "👤",
    val usernameChecking: Boolean = false,
    val usernameAvailable: Boolean? = null,
    val usernameError: Int? = null,
    val displayNameError: Int? = null,
    val saving: Boolean = false,
    val finishError: OnboardingFinishError? = null
)
