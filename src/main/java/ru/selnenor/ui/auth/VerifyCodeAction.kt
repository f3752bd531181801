/*
 * Wraps AuthViewModel.verifyCode as a no-argument callback for code verification.
 */
package ru.selnenor.ui.auth

internal class VerifyCodeAction(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.verifyCode()
    }
}
