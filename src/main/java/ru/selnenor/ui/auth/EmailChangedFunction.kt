/*
 * Adapts AuthViewModel.onEmailChanged into a callback taking each edited email.
 */
package ru.selnenor.ui.auth

internal class EmailChangedFunction(
    private val viewModel: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(email: String) {
        viewModel.onEmailChanged(email)
    }
}
