/*
 * Restores a saved lazy-list position, retrying while more items load. The caller's attempts
 * counter goes up by one on each pass of the loop.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

/**
 * Прокручивает список к targetIdx/targetOff, дожидаясь подгрузки элементов.
 * Возвращает false, если появился новый якорь или идёт прокрутка, иначе true.
 */
internal suspend fun restoreScroll(
    listState: LazyListState,
    attempts: Ref.IntRef,
    targetIdx: Int,
    targetOff: Int,
    updatedAnchorForRestore: State<String?>,
): Boolean {
    // Waits until the target index exists before the first scroll attempt.
    snapshotFlow { listState.layoutInfo.totalItemsCount }.first { total -> total > targetIdx }
    while (true) {
        if (updatedAnchorForRestore.value != null) return false
        if (listState.isScrollInProgress) return false
        attempts.element += 1
        if (listState.firstVisibleItemIndex != targetIdx ||
            listState.firstVisibleItemScrollOffset != targetOff
        ) {
            // Scrolls only when the index or offset differs from the target.
            listState.scrollToItem(targetIdx, targetOff)
        }
        // Succeeds once the target item is first; the offset may still differ.
        if (listState.firstVisibleItemIndex == targetIdx) break
        val total = listState.layoutInfo.totalItemsCount
        // Waits for the list to grow and to pass targetIdx again before retrying.
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { value -> value > total }
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { value -> value > targetIdx }
    }
    return true
}
