package ru.selnenor.ui.auth

/**
 * AuthStepContent remembers one per view model, so onEmailChange keeps its identity.
 */
internal class EmailChangedFunction(
    private val viewModel: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.onEmailChanged(p1)
    }
}
