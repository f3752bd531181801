package ru.selnenor.chat.core.scroll

/**
 * GREEN / RED классификация видимых сообщений по `viewportStartOffset`.
 *
 * - **GREEN** = `item.offset >= viewportStartOffset` — row начинается
 *   внутри viewport.
 * - **RED** = `item.offset < viewportStartOffset` — row уходит за верхнюю
 *   границу viewport.
 */
data class ViewportClassification(
    val greenItemIndices: Set<Int>,
    val redItemIndices: Set<Int>,
) {
    /**
     * Shared result returned when no items are visible. Both sets are empty.
     */
    companion object {
        val Empty = ViewportClassification(emptySet(), emptySet())
    }
}
