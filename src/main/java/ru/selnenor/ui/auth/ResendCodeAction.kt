/*
 * Wraps AuthViewModel.resendCode as a no-argument callback for resend requests.
 */
package ru.selnenor.ui.auth

internal class ResendCodeAction(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resendCode()
    }
}
