package ru.selnenor.chat.core.scroll

import androidx.compose.foundation.lazy.LazyListState

/**
 * GREEN / RED классификация видимых сообщений после стабильной геометрии
 * `LazyColumn` — строго по `viewportStartOffset`.
 *
 * - **GREEN** = `item.offset >= viewportStartOffset`.
 * - **RED** = `item.offset < viewportStartOffset`.
 *
 * Если видимых items нет, возвращает [ViewportClassification.Empty].
 */
fun classifyVisibleMessagesByViewport(
    listState: LazyListState,
): ViewportClassification {
    // Read once so the offset and the items come from the same layout.
    val info = listState.layoutInfo
    val viewportStartPx = info.viewportStartOffset
    val visibleItems = info.visibleItemsInfo
    if (visibleItems.isEmpty()) return ViewportClassification.Empty

    // LinkedHashSet keeps indices in visibleItemsInfo order.
    val green = LinkedHashSet<Int>()
    val red = LinkedHashSet<Int>()

    for (item in visibleItems) {
        // A row starting exactly at viewportStartPx counts as GREEN.
        if (item.offset < viewportStartPx) {
            red.add(item.index)
        } else {
            green.add(item.index)
        }
    }

    return ViewportClassification(greenItemIndices = green, redItemIndices = red)
}
