/*
 * Shows the current authentication error as centered, label-sized text in the error-container
 * content color, read from the shared UI state each time it composes.
 */
package ru.selnenor.ui.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private class AuthErrorTextContent(
    private val state: State<AuthUiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Precondition: state.value.error must be non-null whenever this runs, since a null error
        // throws NullPointerException here.
        val msg = authErrorText(state.value.error!!)
        Text(
            text = msg,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier.padding(8.dp),
            textAlign = TextAlign.Center,
        )
    }
}
