/*
 * Room, sender and group flag describing a chat conversation; only senderId may be null.
 */
package ru.selnenor.push.core

data class PushChatConversationSpec(
    val roomId: String,
    val roomName: String,
    val senderId: String?,
    val senderName: String,
    val isGroup: Boolean,
)
