/*
 * Wraps AuthViewModel.sendCode as a no-argument callback for sending the code.
 */
package ru.selnenor.ui.auth

internal class SendCodeAction(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendCode()
    }
}
