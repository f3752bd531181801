package ru.selnenor.chat.core.scroll

import android.content.Context
import android.content.SharedPreferences

/**
 * Персистентное per-room хранилище позиции прокрутки ленты (first-visible-item + offset).
 */
class ChatScrollPositionStore(context: Context) {

    /**
     * Takes the application context, so the store does not hold on to the passed Context.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Возвращает (firstVisibleIndex, offset) либо null если позиция ещё не сохранялась. */
    fun load(roomId: String): Pair<Int, Int>? {
        if (roomId.isBlank()) return null
        // Each key is the room id plus a suffix: room "r1" gives "r1_idx" and "r1_offset".
        val idxKey = "$roomId$SUFFIX_IDX"
        // A missing index key means nothing is stored. Because save deletes both keys at (0, 0), a
        // top-of-list position also loads as null.
        if (!prefs.contains(idxKey)) return null
        val index = prefs.getInt(idxKey, 0)
        val offset = prefs.getInt("$roomId$SUFFIX_OFFSET", 0)
        return index to offset
    }

    /**
     * Сохраняет позицию. Если index==0 и offset==0 — это «скролл в самом верху»,
     * и ключи удаляются, чтобы не хранить лишнее в SharedPreferences.
     */
    fun save(roomId: String, index: Int, offset: Int) {
        if (roomId.isBlank()) return
        val editor = prefs.edit()
        if (index == 0 && offset == 0) {
            editor.remove("$roomId$SUFFIX_IDX")
                .remove("$roomId$SUFFIX_OFFSET")
        } else {
            editor.putInt("$roomId$SUFFIX_IDX", index)
                .putInt("$roomId$SUFFIX_OFFSET", offset)
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply()
    }

    fun clear(roomId: String) {
        if (roomId.isBlank()) return
        prefs.edit()
            .remove("$roomId$SUFFIX_IDX")
            .remove("$roomId$SUFFIX_OFFSET")
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "chat_scroll_positions"
        private const val SUFFIX_IDX = "_idx"
        private const val SUFFIX_OFFSET = "_offset"
    }
}
