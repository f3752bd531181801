/*
 * Rooms response whose non-nullable rooms list has no default value.
 */
package ru.selnenor.chat.core.model

data class GetRoomsResponse(
    val rooms: List<ChatRoom>
)
