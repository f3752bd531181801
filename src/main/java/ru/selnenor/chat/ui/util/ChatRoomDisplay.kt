/*
 * Decides whether a chat room appears in the list and derives its title and avatar. Private rooms
 * are resolved to the other member through currentUserId, or to the first member when that id is
 * unknown. getChatAvatarUrl reuses getPrivatePeer for that lookup.
 */
package ru.selnenor.chat.ui.util

import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatRoom

/** Показывать приватный чат в списке: только с реальным собеседником (или при неизвестном currentUserId). */
fun shouldDisplayRoom(room: ChatRoom, currentUserId: String? = null): Boolean {
    // A "saved" room is shown only once it has a last message, and this is checked before the
    // private-room rule.
    if (room.type == "saved") {
        return room.lastMessage != null
    }
    if (room.type != "private") return true
    val members = room.members ?: return false
    // A private room with fewer than two members has no peer to show.
    if (members.size < 2) return false
    if (currentUserId == null) return true
    return members.any { it.userId != currentUserId }
}

/** Собеседник в приватном чате (не текущий пользователь), если currentUserId известен. */
fun getPrivatePeer(room: ChatRoom, currentUserId: String? = null): ChatMember? {
    if (room.type != "private") return null
    val members = room.members ?: return null
    return if (currentUserId != null) {
        members.firstOrNull { it.userId != currentUserId }
    } else {
        members.firstOrNull()
    }
}

fun getChatAvatarUrl(room: ChatRoom, currentUserId: String? = null): String? {
    // The room's own avatar wins. Otherwise the peer's avatar is used, with a blank one treated as
    // missing, and non-private rooms get null because getPrivatePeer returns null for them.
    if (!room.avatarUrl.isNullOrBlank()) return room.avatarUrl
    return getPrivatePeer(room, currentUserId)?.avatarUrl?.takeIf { it.isNotBlank() }
}

fun getChatTitle(
    room: ChatRoom,
    currentUserId: String? = null,
    savedTitle: String,
    fallbackTitle: String,
): String {
    if (room.type == "saved") return savedTitle
    if (room.name.isNotEmpty()) return room.name
    val members = room.members ?: return fallbackTitle
    // A private room with a known user takes the peer's name, or their email when the name is
    // empty. Other rooms use the first member, and a missing member falls back to fallbackTitle.
    val title = if (room.type == "private" && currentUserId != null) {
        members.firstOrNull { it.userId != currentUserId }?.let { it.name.ifEmpty { it.email } }
    } else {
        members.firstOrNull()?.name?.let { it.ifEmpty { members.firstOrNull()?.email } }
    }
    return title ?: fallbackTitle
}
