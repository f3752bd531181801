/*
 * Names the onboarding steps. Their declaration order sets the slide direction.
 */
package ru.selnenor.ui.onboarding

enum class OnboardingStep { PROFILE, PERMISSIONS }
