package ru.selnenor.chat.core.viewmodel

/**
 * A message edit seen in an open chat, published on [RoomListEventBus.messageEdited] so the chat
 * list can refresh the room's last-message preview.
 */
data class MessageEditInfo(
    val messageId: String,
    val roomId: String,
    val editedAt: String?,
    val newContent: String,
    val mediaType: String?,
)
