package ru.selnenor.chat.core.repository

/**
 * The room settings as the server holds them after [ChatRepository.updateRoomSettings]:
 * [autoDeleteTtlSeconds] (null when the call left it alone) and [allowedReactions] (null means
 * every reaction is allowed).
 */
data class RoomSettingsUpdate(
    val autoDeleteTtlSeconds: Int?,
    val allowedReactions: List<String>?,
)
