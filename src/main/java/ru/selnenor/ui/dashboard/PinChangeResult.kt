/*
 * Sealed states of one PIN change request, held in DashboardUiState.
 */
package ru.selnenor.ui.dashboard

sealed class PinChangeResult {
    object Loading : PinChangeResult()
    object Success : PinChangeResult()
    data class Error(val message: String?) : PinChangeResult()
}
