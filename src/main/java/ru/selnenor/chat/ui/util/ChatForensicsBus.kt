package ru.selnenor.chat.ui.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Контекст открытия комнаты: время открытия, лог и учёт первой отрисовки по ключам.
 */
class ChatForensicsBus(
    val openedAtMs: Long,
    val log: (String) -> Unit,
) {
    private val firstPaintReported = ConcurrentHashMap.newKeySet<String>()

    /**
     * Set.add is atomic, so only the first caller for a key gets true, even across threads.
     */
    fun shouldReportFirstPaint(key: String): Boolean = firstPaintReported.add(key)
}
