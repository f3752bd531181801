package ru.selnenor.chat.core.viewmodel

/**
 * Data class for chat navigation events.
 * Contains information about a room to navigate to.
 *
 * @property roomId The ID of the room to navigate to
 * @property title The title of the room (for UI display)
 */
data class NavigateToChatData(
    val roomId: String,
    val title: String
)
