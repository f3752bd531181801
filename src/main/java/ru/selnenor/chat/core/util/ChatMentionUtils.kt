/*
 * Builds @-mention text for the input field and turns @tokens in outgoing text into mention
 * entities. applyMentionToText replaces everything from the last @ with the chosen member's token.
 * buildMentionEntities maps lowercased usernames and first name words of non-bot members to user
 * ids. It then scans for @ followed by letters, digits or underscores and adds an entity for each
 * token that matches.
 */
package ru.selnenor.chat.core.util

import java.util.Locale
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.MessageEntity

/**
 * Подставить упоминание выбранного участника на место последнего `@...` в тексте ввода.
 */
fun applyMentionToText(currentText: String, selectedMember: ChatMember): String {
    // Uses a non-empty username first, then the name, then the email if the name is empty.
    val mentionToken = selectedMember.username?.takeIf { it.isNotEmpty() }
        ?: selectedMember.name.ifEmpty { selectedMember.email }
    val atIndex = currentText.lastIndexOf('@')
    return if (atIndex >= 0) {
        // Drops all text after the last @, so "hi @an" with username ann becomes "hi @ann ".
        currentText.substring(0, atIndex) + "@" + mentionToken + " "
    } else {
        currentText
    }
}

/**
 * Диапазоны `@...` в тексте для структурированных [MessageEntity] mention при отправке.
 * Сопоставление — по username или первому слову имени; только участники, не боты.
 */
fun buildMentionEntities(text: String, members: List<ChatMember>): List<MessageEntity> {
    if (text.isEmpty() || members.isEmpty()) return emptyList()
    if ('@' !in text) return emptyList()

    val tokenToUserId = buildMap<String, String> {
        for (member in members) {
            if (member.isBot) continue
            // putIfAbsent keeps the first member for each token, so a username or first word
            // shared by two members resolves to the earlier one.
            member.username?.takeIf { it.isNotBlank() }?.let { u ->
                putIfAbsent(u.lowercase(), member.userId)
            }
            member.name.takeIf { it.isNotBlank() }?.let { display ->
                val firstWord = display.substringBefore(' ').lowercase()
                putIfAbsent(firstWord, member.userId)
            }
        }
    }
    if (tokenToUserId.isEmpty()) return emptyList()

    val entities = mutableListOf<MessageEntity>()
    var i = 0
    while (i < text.length) {
        val at = text.indexOf('@', i)
        if (at < 0) break
        // An @ inside a word, as in an email address, is not treated as a mention.
        if (at > 0 && !text[at - 1].isWhitespace()) {
            i = at + 1
            continue
        }
        var end = at + 1
        while (end < text.length && (text[end].isLetterOrDigit() || text[end] == '_')) {
            end++
        }
        val rawToken = text.substring(at + 1, end)
        if (rawToken.isNotEmpty()) {
            val userId = tokenToUserId[rawToken.lowercase()]
            if (userId != null) {
                entities.add(
                    MessageEntity(
                        type = "mention",
                        offset = at,
                        length = end - at,
                        userId = userId,
                    )
                )
            }
        }
        i = end
    }
    return entities
}
