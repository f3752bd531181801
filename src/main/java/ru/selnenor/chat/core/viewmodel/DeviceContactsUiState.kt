package ru.selnenor.chat.core.viewmodel

/**
 * UI-состояние экрана выбора адресата по контактам устройства.
 */
data class DeviceContactsUiState(
    val contacts: List<DeviceContact> = emptyList(),
    val isLoading: Boolean = false,
    val permissionGranted: Boolean = false,
    val searchQuery: String = "",
)
