/*
 * Renders the contact picker inside the given locale providers, turning a picked contact key into
 * an exception added through the view model for the picker kind held in state.
 */
package ru.selnenor.ui.privacy

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// Bottom sheet content: picks a contact and adds it as an exception of the current picker kind.
@Composable
internal fun ColumnScope.PrivacyExceptionsSheetContent(
    localeProviders: Array<ProvidedValue<*>>,
    viewModel: PrivacyExceptionsViewModel,
    state: State<PrivacyExceptionsUiState>,
) {
    CompositionLocalProvider(*localeProviders) {
        val contacts = state.value.pickerContacts
        // Remembered per view model and state holder, so the picker gets the same callback across
        // recompositions, and pickerKind is read only at pick time.
        val onContactPicked =
            remember(viewModel, state) {
                { it: String ->
                    val pickerKind = state.value.pickerKind!!
                    viewModel.addException(it, pickerKind)
                }
            }
        ContactPickerSheet(
            contacts,
            onContactPicked,
        )
    }
}
