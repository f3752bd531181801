/*
 * Does the same animated page scroll under a separate file-private name.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPage2(pagerState: PagerState, target: Int) {
    pagerState.animateScrollToPage(target)
}
