/*
 * Wraps AuthViewModel.goBackToEmail as a no-argument callback for the back action.
 */
package ru.selnenor.ui.auth

internal class GoBackToEmailAction(
    private val viewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.goBackToEmail()
    }
}
