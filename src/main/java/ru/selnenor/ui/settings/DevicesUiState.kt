package ru.selnenor.ui.settings

import ru.selnenor.data.api.DeviceSessionDto

/**
 * Device sessions screen state. It starts in loading, keeps the current session apart from the
 * others, and may hold an error.
 */
data class DevicesUiState(
    val isLoading: Boolean = true,
    val current: DeviceSessionDto? = null,
    val others: List<DeviceSessionDto> = emptyList(),
    val error: DevicesError? = null,
    val isRevoking: Boolean = false,
)
