/*
 * Picks the input screen for the current authentication step and passes it fields read from the
 * shared UI state plus callback objects bound to the view model. It takes an AnimatedContent scope
 * and a step, so it can serve as the per-step content of an animated transition.
 */
package ru.selnenor.ui.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class AuthStepContent(
    private val viewModel: AuthViewModel,
    private val state: State<AuthUiState>,
) : @Composable (AnimatedContentScope, AuthStep) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, step: AuthStep) {
        // Callbacks are remembered per view model instance
        when (step) {
            AuthStep.EMAIL -> {
                // Each state.value read here subscribes this composable to the state, so edits and
                // loading changes recompose the input.
                EmailInput(
                    email = state.value.email,
                    onEmailChange = remember(viewModel) { EmailChangedFunction(viewModel) },
                    onSendCode = remember(viewModel) { SendCodeAction(viewModel) },
                    isLoading = state.value.isLoading,
                )
            }
            else -> {
                // Every step other than EMAIL reaches this branch, so any added AuthStep value
                // also shows the code screen.
                CodeInput(
                    code = state.value.code,
                    onCodeChange = remember(viewModel) { CodeChangedFunction(viewModel) },
                    onVerify = remember(viewModel) { VerifyCodeAction(viewModel) },
                    isLoading = state.value.isLoading,
                    onBack = remember(viewModel) { GoBackToEmailAction(viewModel) },
                    onResend = remember(viewModel) { ResendCodeAction(viewModel) },
                    resendCooldownSec = state.value.resendCooldownSec,
                )
            }
        }
    }
}
