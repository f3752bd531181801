/*
 * Holds the state for a screen that lists, creates and deletes bots and attaches them to group
 * rooms, exposed as one BotsUiState snapshot through a StateFlow. Each network-backed action
 * launches in viewModelScope and calls BotRepository, or ChatRepository for the room list. It then
 * replaces the snapshot with copy, so fields not named in that copy keep their earlier values.
 * Error and success messages stay in the state until clearMessages resets them, and the upsell
 * flag stays until consumeBotUpsell.
 */
package ru.selnenor.ui.bots

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.R
import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.data.repository.BotRepository
import ru.selnenor.data.repository.CreateBotResult

@HiltViewModel
class BotsViewModel @Inject constructor(
    private val botRepository: BotRepository,
    private val chatRepository: ChatRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(BotsUiState())
    val uiState: StateFlow<BotsUiState> = _uiState

    /**
     * The first fetch runs as soon as the view model is built, and loadBots can be called again
     * later to refresh.
     */
    init { loadBots() }

    fun loadBots() {
        viewModelScope.launch {
            // Any error left from an earlier failure is cleared before the new request. On failure
            // the existing bots list is kept and only error and isLoading change.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            botRepository.listBots()
                .onSuccess { bots ->
                    _uiState.value = _uiState.value.copy(bots = bots, isLoading = false)
                }
                .onFailure { err ->
                    _uiState.value = _uiState.value.copy(error = err.message, isLoading = false)
                }
        }
    }

    /**
     * Opening and closing both reset createdBot and error, so a newly opened dialog never shows
     * the outcome of an earlier creation.
     */
    fun showCreateDialog()  { _uiState.value = _uiState.value.copy(showCreateDialog = true, isCreating = false, error = null, createdBot = null) }
    fun hideCreateDialog()  { _uiState.value = _uiState.value.copy(showCreateDialog = false, isCreating = false, error = null, createdBot = null) }

    fun createBot(username: String, name: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isCreating = true, error = null)
            // On Success the new bot is appended locally without a reload, so new bots end up at
            // the end of the list. PremiumRequired closes the dialog and raises botUpsellPending
            // instead of reporting an error.
            when (val result = botRepository.createBot(username, name)) {
                is CreateBotResult.Success -> _uiState.value = _uiState.value.copy(
                    isCreating = false,
                    createdBot = result.bot,
                    bots = _uiState.value.bots + result.bot,
                )
                is CreateBotResult.PremiumRequired -> _uiState.value = _uiState.value.copy(
                    isCreating = false,
                    showCreateDialog = false,
                    botUpsellPending = true,
                )
                is CreateBotResult.Error -> _uiState.value = _uiState.value.copy(
                    isCreating = false,
                    error = result.throwable.message,
                )
            }
        }
    }

    /**
     * Lowers the flag so the upsell is not triggered again by the same failed creation.
     */
    fun consumeBotUpsell() {
        _uiState.value = _uiState.value.copy(botUpsellPending = false)
    }

    fun deleteBot(botId: String) {
        viewModelScope.launch {
            // On success the bot is dropped locally by id rather than by reloading the list. A
            // failed delete leaves the list untouched and only sets error.
            botRepository.deleteBot(botId)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        bots = _uiState.value.bots.filter { it.id != botId }
                    )
                }
                .onFailure { err ->
                    _uiState.value = _uiState.value.copy(error = err.message)
                }
        }
    }

    fun showAddToRoomDialog(bot: BotInfo) {
        viewModelScope.launch {
            // A failed room fetch yields an empty list rather than an error, so the dialog still
            // opens. Only rooms of type "group" are kept: from rooms typed group, direct and
            // group, two remain.
            val rooms = chatRepository.getRooms().getOrNull()
                ?.filter { it.type == "group" }
                ?: emptyList()
            _uiState.value = _uiState.value.copy(
                showAddToRoomDialog = bot,
                rooms = rooms,
            )
        }
    }

    fun hideAddToRoomDialog() {
        _uiState.value = _uiState.value.copy(showAddToRoomDialog = null)
    }

    fun addBotToRoom(botId: String, roomId: String) {
        viewModelScope.launch {
            botRepository.addBotToRoom(botId, roomId)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(successMessageRes = R.string.bots_added_to_group)
                    // The room list is fetched again only while the dialog is still open, so the
                    // rooms it shows reflect the new membership. If the dialog was closed in the
                    // meantime, the refetch is skipped.
                    if (_uiState.value.showAddToRoomDialog != null) {
                        val updated = chatRepository.getRooms().getOrNull()?.filter { it.type == "group" } ?: emptyList()
                        _uiState.value = _uiState.value.copy(rooms = updated)
                    }
                }
                .onFailure { err ->
                    _uiState.value = _uiState.value.copy(error = err.message)
                }
        }
    }

    fun removeBotFromRoom(botId: String, roomId: String) {
        viewModelScope.launch {
            botRepository.removeBotFromRoom(botId, roomId)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(successMessageRes = R.string.bots_removed_from_group)
                    // The room list is refreshed under the same rule as in addBotToRoom.
                    if (_uiState.value.showAddToRoomDialog != null) {
                        val updated = chatRepository.getRooms().getOrNull()?.filter { it.type == "group" } ?: emptyList()
                        _uiState.value = _uiState.value.copy(rooms = updated)
                    }
                }
                .onFailure { err ->
                    _uiState.value = _uiState.value.copy(error = err.message)
                }
        }
    }

    /**
     * Resets error and successMessageRes together, so dismissing one message also drops the other.
     */
    fun clearMessages() { _uiState.value = _uiState.value.copy(error = null, successMessageRes = null) }
}
