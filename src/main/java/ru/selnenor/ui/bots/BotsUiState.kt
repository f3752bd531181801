/*
 * Holds an immutable snapshot of the bots screen: the loaded bots and rooms, progress flags, an
 * error text, dialog state and a pending success message.
 */
package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.BotInfo
import ru.selnenor.chat.core.model.ChatRoom

/**
 * Every field has a default, so BotsUiState() is an empty, idle state with no dialog open and no
 * error or message pending.
 */
data class BotsUiState(
    val bots: List<BotInfo> = emptyList(),
    val rooms: List<ChatRoom> = emptyList(),
    val isLoading: Boolean = false,
    val isCreating: Boolean = false,
    val error: String? = null,
    val createdBot: BotInfo? = null,
    val showCreateDialog: Boolean = false,
    val showAddToRoomDialog: BotInfo? = null,
    val successMessageRes: Int? = null,
    val botUpsellPending: Boolean = false
)
