/*
 * Runs a picker for forwarding messages to other chats: once the view model is created it fetches
 * the current user id and then the room list, tracks a search query and a set of chosen rooms, and
 * sends one forward request at a time. Every change replaces the single ForwardPickerUiState
 * published through uiState with a copy. The init coroutine stores currentUserId before loadRooms
 * starts. Load and forward failures are written to error, which stays until consumeError clears
 * it.
 */
package ru.selnenor.chat.core.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.repository.ChatRepository

/**
 * logSink defaults to a no-op, so subclasses may leave logging out.
 */
abstract class BaseForwardPickerViewModel(
    private val chatRepository: ChatRepository,
    private val getMyUserId: suspend () -> String?,
    private val logSink: (level: String, message: String, serverSync: Boolean) -> Unit = { _, _, _ -> },
) : ViewModel() {
    private val _uiState = MutableStateFlow(ForwardPickerUiState())
    val uiState: StateFlow<ForwardPickerUiState> = _uiState

    init {
        viewModelScope.launch {
            val uid = getMyUserId()
            _uiState.value = _uiState.value.copy(currentUserId = uid)
            loadRooms()
        }
    }

    private fun log(level: String, message: String, serverSync: Boolean = false) {
        logSink(level, message, serverSync)
    }

    private suspend fun loadRooms() {
        // Both branches clear isLoading. Rooms are sorted newest first by their last message time,
        // falling back to the room's own createdAt when it has no last message.
        chatRepository.getRooms().fold(
            onSuccess = { rooms ->
                _uiState.value = _uiState.value.copy(
                    rooms = rooms.sortedByDescending { it.lastMessage?.createdAt ?: it.createdAt },
                    isLoading = false,
                    error = null,
                )
            },
            onFailure = { error ->
                log("e", "event=forward_picker_load_rooms_failed message=${error.message}")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = error.message ?: "Не удалось загрузить чаты",
                )
            },
        )
    }

    fun setSearch(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    // An absent id is added and a present one removed, so toggling b on {a} gives {a, b}, and
    // toggling it again gives {a}.
    fun toggleRoom(roomId: String) {
        val current = _uiState.value.selectedRoomIds
        _uiState.value = _uiState.value.copy(
            selectedRoomIds = if (roomId in current) current - roomId else current + roomId,
        )
    }

    fun forward(sourceRoomId: String, messageIds: List<String>) {
        // The selection is copied now, so toggles made while the request runs do not change its
        // targets.
        val targets = _uiState.value.selectedRoomIds.toList()
        if (targets.isEmpty() || messageIds.isEmpty()) return
        // isForwarding is set before the coroutine starts, so a second call made before the first
        // finishes returns here.
        if (_uiState.value.isForwarding) return
        _uiState.value = _uiState.value.copy(isForwarding = true, error = null)
        viewModelScope.launch {
            // Only the first 8 characters of the source room id go into the log.
            log(
                "iNow",
                "event=forward_messages_start source_room=${sourceRoomId.take(8)} target_count=${targets.size} message_count=${messageIds.size}",
            )
            // Success sets forwardDone, and failure stores the message or a fallback text. Neither
            // branch clears selectedRoomIds.
            chatRepository.forwardMessages(
                sourceRoomId = sourceRoomId,
                messageIds = messageIds,
                targetRoomIds = targets,
            ).fold(
                onSuccess = { created ->
                    log(
                        "iNow",
                        "event=forward_messages_success created_count=${created.messages.size} targets=${targets.size}",
                    )
                    _uiState.value = _uiState.value.copy(isForwarding = false, forwardDone = true)
                },
                onFailure = { error ->
                    log("e", "event=forward_messages_failed message=${error.message}")
                    _uiState.value = _uiState.value.copy(
                        isForwarding = false,
                        error = error.message ?: "Не удалось переслать",
                    )
                },
            )
        }
    }

    fun consumeError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
