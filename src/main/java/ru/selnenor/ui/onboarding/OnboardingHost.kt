/*
 * Displays onboarding as a two-step flow driven by the view model's UI state. The current step
 * picks either the profile form or the permission wizard. Profile edits and navigation are passed
 * to view model methods. The wizard shows the saving flag and any finish error as localized text,
 * and on finish it hands `onCompleted` to `viewModel.complete`.
 */
package ru.selnenor.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.ui.permissions.PermissionWizard

@Composable
fun OnboardingHost(
    onCompleted: () -> Unit,
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    // Collecting the state here means the step choice and the screen fields read from the same
    // snapshot, and both update on every emission.
    val state by viewModel.ui.collectAsState()

    // The transition is keyed on the step only, so field edits inside a step don't animate. Going
    // forward on a 400px-wide screen, the new screen starts at x=200 and the old one slides to
    // x=-100, both over 220 ms.
    AnimatedContent(
        targetState = state.step,
        transitionSpec = {
            // Slide forward when advancing to a later step, backward when returning.
            if (targetState.ordinal > initialState.ordinal) {
                (slideInHorizontally(tween(220)) { it / 2 } + fadeIn(tween(220))) togetherWith
                    (slideOutHorizontally(tween(220)) { -it / 4 } + fadeOut(tween(220)))
            } else {
                (slideInHorizontally(tween(220)) { -it / 2 } + fadeIn(tween(220))) togetherWith
                    (slideOutHorizontally(tween(220)) { it / 4 } + fadeOut(tween(220)))
            }
        },
        label = "onboarding-step",
    ) { step ->
        when (step) {
            OnboardingStep.PROFILE -> OnboardingProfileScreen(
                state = state,
                onDisplayNameChange = viewModel::updateDisplayName,
                onUsernameChange = viewModel::updateUsername,
                onNext = { viewModel.goToPermissions() },
            )
            OnboardingStep.PERMISSIONS -> PermissionWizard(
                submitting = state.saving,
                error = state.finishError?.let { err -> onboardingFinishErrorText(err) },
                onFinished = { viewModel.complete(onCompleted) },
                onExitBack = { viewModel.back() },
                onExit = viewModel::logCallPermGate,
            )
        }
    }
}

/**
 * This has to be composable because `stringResource` only works during composition. `SaveFailed`
 * passes its code as the format argument.
 */
@Composable
private fun onboardingFinishErrorText(e: OnboardingFinishError): String = when (e) {
    OnboardingFinishError.CheckFields ->
        stringResource(R.string.onboarding_err_check_fields)
    OnboardingFinishError.NameOrUsernameTaken ->
        stringResource(R.string.onboarding_err_name_or_username_taken)
    is OnboardingFinishError.SaveFailed ->
        stringResource(R.string.onboarding_err_save_failed, e.code)
    OnboardingFinishError.NoNetwork ->
        stringResource(R.string.error_no_network)
}
