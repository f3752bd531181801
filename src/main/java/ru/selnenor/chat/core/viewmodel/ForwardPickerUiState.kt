package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.ChatRoom

/** Состояние выбора чатов для пересылки */
data class ForwardPickerUiState(
    val rooms: List<ChatRoom> = emptyList(),
    val selectedRoomIds: Set<String> = emptySet(),
    val searchQuery: String = "",
    val isLoading: Boolean = true,
    val isForwarding: Boolean = false,
    val error: String? = null,
    val forwardDone: Boolean = false,
    val currentUserId: String? = null,
)
