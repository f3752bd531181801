package ru.selnenor.chat.core.viewmodel

/**
 * A delivery status change for [messageIds] in [roomId], published on
 * [RoomListEventBus.messageStatusChanged] so the chat list can update its ticks.
 */
data class MessageStatusInfo(
    val messageIds: List<String>,
    val roomId: String,
    val status: String,
)
