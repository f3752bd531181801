/*
 * Keeps each user's most recently used reactions in private shared preferences as one
 * newline-joined string per user key, newest first.
 */
package ru.selnenor.chat.core.reactions

import android.content.Context

/**
 * Последние использованные реакции — отдельно по каждому пользователю на устройстве.
 */
object ReactionRecentStore {

    private const val PREFS = "chat_reaction_recent_prefs"
    private const val KEY_PREFIX = "recent_"
    const val MAX_RECENT = 8
    private const val SEP = "\n"

    fun getRecent(context: Context, userId: String): List<String> {
        if (userId.isEmpty()) return emptyList()
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PREFIX + userId, null) ?: return emptyList()
        return raw.split(SEP).filter { it.isNotEmpty() }
    }

    fun record(context: Context, userId: String, emoji: String): List<String> {
        // An empty user id or emoji writes nothing and just returns the stored list.
        if (userId.isEmpty() || emoji.isEmpty()) return getRecent(context, userId)
        val next = buildList {
            add(emoji)
            // Earlier copies of the emoji are dropped, so recording a onto [b, a, c] gives [a, b,
            // c]; the list is then cut to MAX_RECENT.
            addAll(getRecent(context, userId).filter { it != emoji })
        }.take(MAX_RECENT)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PREFIX + userId, next.joinToString(SEP))
            .apply()
        return next
    }
}
