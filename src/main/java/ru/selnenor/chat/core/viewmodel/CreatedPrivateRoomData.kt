package ru.selnenor.chat.core.viewmodel

/**
 * A private room opened with [targetUserId] from the chat screen, carried in the UI state until
 * the screen navigates to [roomId] under the title [userName].
 */
data class CreatedPrivateRoomData(
    val roomId: String,
    val userName: String,
    val targetUserId: String,
)
