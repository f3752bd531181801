/*
 * A closed set of onboarding-finish failures, so exhaustive `when` expressions must cover all four
 * cases; only SaveFailed carries data, an integer code.
 */
package ru.selnenor.ui.onboarding

sealed interface OnboardingFinishError {
    object NoNetwork : OnboardingFinishError
    object CheckFields : OnboardingFinishError
    object NameOrUsernameTaken : OnboardingFinishError
    data class SaveFailed(val code: Int) : OnboardingFinishError
}
