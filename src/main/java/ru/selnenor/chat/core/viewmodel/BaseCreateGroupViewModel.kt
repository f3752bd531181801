package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.PublicUser

fun PublicUser.toCreateGroupParticipant(): CreateGroupParticipant =
    CreateGroupParticipant(
        userId = userId,
        displayName = displayName.ifBlank { "@$username" },
        identityLabel = "@$username",
        role = role,
        source = CreateGroupParticipantSource.SEARCH,
    )

// ChatMember → CreateGroupParticipant для пула существующих участников чата.
// Без username в identityLabel подставляется email, а имя — первые 8 символов userId.
internal fun ChatMember.toChatPoolParticipant(): CreateGroupParticipant {
    // A blank username counts as absent, so a bare "@" is never produced. A blank userRole
    // likewise becomes null.
    val handle = username?.takeIf { it.isNotBlank() }?.let { "@$it" }
    return CreateGroupParticipant(
        userId = userId,
        displayName = name.ifBlank { handle ?: userId.take(8) },
        identityLabel = handle ?: email,
        role = userRole.takeIf { it.isNotBlank() },
        source = CreateGroupParticipantSource.CHAT,
    )
}
