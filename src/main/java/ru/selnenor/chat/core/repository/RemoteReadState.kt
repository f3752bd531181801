package ru.selnenor.chat.core.repository

/**
 * The peer's read position in one chat, from a live `read` event: [lastMessageId] is the newest
 * message the peer has read and [peerCount] how many cached messages after it are still unread by
 * the peer (0 means everything is read).
 */
data class RemoteReadState(
    val chatId: String,
    val peerCount: Int,
    val lastMessageId: String?,
)
