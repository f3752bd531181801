/*
 * Forwards an exception string to the view model for removal.
 */
package ru.selnenor.ui.privacy

internal class PrivacyExceptionsRemover(
    private val viewModel: PrivacyExceptionsViewModel,
) : (String) -> Unit {
  override fun invoke(exception: String) {
    viewModel.removeException(exception)
  }
}
