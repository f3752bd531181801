/*
 * Shows the given text in a snackbar and suspends until the snackbar is dismissed.
 */
package ru.selnenor.ui.chats

import androidx.compose.material3.SnackbarHostState

suspend fun showMessage(state: SnackbarHostState, message: String) {
    state.showSnackbar(message)
}
