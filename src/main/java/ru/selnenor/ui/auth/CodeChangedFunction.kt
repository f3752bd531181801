/*
 * Adapts AuthViewModel.onCodeChanged into a callback taking each edited code.
 */
package ru.selnenor.ui.auth

internal class CodeChangedFunction(
    private val viewModel: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.onCodeChanged(code)
    }
}
