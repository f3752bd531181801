/*
 * Immutable snapshot of the dashboard screen whose defaults describe an empty, idle, online state
 * with no error or PIN-change result.
 */
package ru.selnenor.ui.dashboard

import ru.selnenor.data.model.Child

data class DashboardUiState(
    val children: List<Child> = emptyList(),
    val isLoading: Boolean = false,
    val isOffline: Boolean = false,
    val error: String? = null,
    val pinChangeResult: PinChangeResult? = null,
)
