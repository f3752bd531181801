package ru.selnenor.chat.core.viewmodel

/**
 * Переименовать комнату и/или изменить описание.
 * В state.chatTitle / roomDescription применяется оптимистично; при ошибке — rollback + notice.
 */
internal suspend fun BaseChatDetailViewModel.updateRoomInfo(name: String?, state: BaseChatDetailUiState, description: String?, previousTitle: String?, previousDescription: String?) {
    val repo = chatRepository ?: return
    // Оптимистично обновляем локальный title/description.
    _uiState.value = _uiState.value.copy(
        chatTitle = name ?: state.chatTitle,
        roomDescription = description ?: state.roomDescription,
    )
    // The UI already shows the new values while this call runs; a null name or description kept
    // the value from the passed state.
    val result = repo.updateRoomInfo(state.roomId, name, description)
    // Both fields revert to the caller's previous values, even one that was not changed.
    if (result.isFailure) {
        logBase("w", "event=chat_update_room_info_failed room_id=${state.roomId} err=${result.exceptionOrNull()?.message}")
        // Откат локальных title/description к предыдущему значению + notice на сбое.
        _uiState.value = _uiState.value.copy(
            chatTitle = previousTitle ?: state.chatTitle,
            roomDescription = previousDescription,
            error = ChatDetailNotice.RoomInfoSaveFailed,
        )
    } else {
        logBase("iNow", "event=chat_update_room_info_ok room_id=${state.roomId} name_changed=${name != null} desc_changed=${description != null}")
    }
}
