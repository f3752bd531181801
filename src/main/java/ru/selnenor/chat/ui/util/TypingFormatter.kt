/*
 * Builds the localized typing banner from typing user ids, room members and room type.
 */
package ru.selnenor.chat.ui.util

import android.content.Context
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.ui.R

/**
 * Текст баннера набора сообщения. Вернёт null, если печатает никто, кроме текущего пользователя.
 * В private комнате — общая строка без имён. В остальных — с короткими именами.
 */
fun formatTypingText(
    context: Context,
    typingUserIds: Set<String>,
    members: List<ChatMember>,
    currentUserId: String,
    roomType: String,
): String? {
    // Empty ids and the current user are dropped before counting.
    val others = typingUserIds.filter { it.isNotEmpty() && it != currentUserId }
    if (others.isEmpty()) return null
    if (roomType == "private") {
        return context.getString(R.string.chat_typing_self)
    }
    // Names follow the set's iteration order; each is the first word of the trimmed member name,
    // else the email part before '@', else a fallback string.
    val names = others.map { id ->
        val member = members.firstOrNull { it.userId == id }
        member?.name?.trim()?.takeIf { it.isNotEmpty() }?.substringBefore(' ')
            ?: member?.email?.takeIf { it.isNotEmpty() }?.substringBefore('@')
            ?: context.getString(R.string.chat_typing_fallback_name)
    }
    // With four or more typists only the first two are named plus a count: five names give
    // names[0], names[1] and 3.
    return when (names.size) {
        1 -> context.getString(R.string.chat_typing_1, names[0])
        2 -> context.getString(R.string.chat_typing_2, names[0], names[1])
        3 -> context.getString(R.string.chat_typing_3, names[0], names[1], names[2])
        else -> context.getString(
            R.string.chat_typing_more,
            names[0], names[1], names.size - 2,
        )
    }
}
