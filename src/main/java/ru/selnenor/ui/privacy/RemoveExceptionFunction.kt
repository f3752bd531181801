/*
 * A function object that removes an exception by its key through the view model.
 */
package ru.selnenor.ui.privacy

class RemoveExceptionFunction(
    private val viewModel: PrivacyExceptionsViewModel,
) : Function1<String, Unit> {
    override fun invoke(key: String) {
        viewModel.removeException(key)
    }
}
