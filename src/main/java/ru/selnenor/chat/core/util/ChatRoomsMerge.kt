/*
 * Orders rooms and merges a freshly received room list into the current one. Rooms that exist only
 * in the current list are dropped. A room from the flow takes the previous member list when its
 * own is null, and a member stays online if either side marks them online.
 */
package ru.selnenor.chat.core.util

import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatRoom

/**
 * Pinned rooms come first in ascending pinnedOrder, then rooms are ordered by last message time,
 * or by creation time if there is none, newest first.
 */
fun sortRoomsByRecent(rooms: List<ChatRoom>): List<ChatRoom> =
    rooms.sortedWith(
        compareBy<ChatRoom> { it.pinnedOrder == null }
            .thenBy { it.pinnedOrder ?: Int.MAX_VALUE }
            .thenByDescending { it.lastMessage?.createdAt ?: it.createdAt }
    )

/**
 * Комнаты из потока могут не содержать [ChatRoom.members].
 * Подмешиваем участников и [ChatMember.isOnline] из текущего списка в комнату из потока.
 */
fun mergeFlowRoomsIntoExisting(
    existing: List<ChatRoom>,
    fromFlow: List<ChatRoom>
): List<ChatRoom> {
    if (existing.isEmpty()) return sortRoomsByRecent(fromFlow)
    val byId = existing.associateBy { it.id }
    return sortRoomsByRecent(
        fromFlow.map { flowRoom ->
            val prev = byId[flowRoom.id] ?: return@map flowRoom
            val mergedMembers = flowRoom.members?.map { m ->
                val p = prev.members?.find { it.userId == m.userId }
                if (p?.isOnline == true && !m.isOnline) m.copy(isOnline = true) else m
            } ?: prev.members
            flowRoom.copy(members = mergedMembers)
        }
    )
}
