/*
 * Animates a lazy list back to its first item and suspends until the scroll ends.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollListToStart(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
