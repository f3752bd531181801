package ru.selnenor.chat.core.viewmodel

/**
 * A deletion seen in an open chat, published on [RoomListEventBus.messageDeleted]. [messageId] is
 * the greatest deleted id and [newLastMessagePreview] the text the chat list shows in its place.
 */
data class MessageDeletedInfo(
    val messageId: String,
    val roomId: String,
    val newLastMessagePreview: String,
)
