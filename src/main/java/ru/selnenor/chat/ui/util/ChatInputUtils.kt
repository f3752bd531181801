/*
 * Finds an @mention being typed at the end of the input and matches chat members against it.
 */
package ru.selnenor.chat.ui.util

import ru.selnenor.chat.core.model.ChatMember

fun extractMentionQuery(text: String): String? {
    val atIdx = text.lastIndexOf('@')
    if (atIdx < 0) return null
    // An @ counts only at the start or after a space: "mail@x" gives null, and "hi @Al" gives
    // "al".
    if (atIdx > 0 && text[atIdx - 1] != ' ') return null
    val query = text.substring(atIdx + 1)
    return if (query.contains(' ')) null else query.lowercase()
}

fun filterMentionSuggestions(
    members: List<ChatMember>,
    query: String,
    maxSuggestions: Int = 5,
): List<ChatMember> {
    if (query.isEmpty()) return emptyList()
    return members.filter { member ->
        if (member.isBot) return@filter false
        // Empty usernames are skipped. A member qualifies if the username, name or email starts
        // with the lower-cased query.
        member.username?.takeIf { it.isNotEmpty() }
            ?.lowercase()?.startsWith(query) == true ||
            member.name.lowercase().startsWith(query) ||
            member.email.lowercase().startsWith(query)
    }.take(maxSuggestions)
}
