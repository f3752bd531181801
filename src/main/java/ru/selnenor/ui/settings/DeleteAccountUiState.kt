/*
 * Holds the delete-account screen's progress and error flags, both false initially.
 */
package ru.selnenor.ui.settings

data class DeleteAccountUiState(
    val inProgress: Boolean = false,
    val error: Boolean = false
)
