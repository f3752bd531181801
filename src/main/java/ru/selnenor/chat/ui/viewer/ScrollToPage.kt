/*
 * Animates the pager to the target page and suspends until the scroll finishes.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPage(pagerState: PagerState, target: Int) {
    pagerState.animateScrollToPage(target)
}
