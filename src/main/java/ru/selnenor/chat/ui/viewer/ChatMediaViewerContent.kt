/*
 * Draws the full-screen chat media viewer: a black box holding a horizontal pager with one page
 * per item, and above it an optional top bar, optional previous and next arrow buttons, and a
 * caption panel for image items. The caller owns the pager state, the coroutine scope and the two
 * MutableState flags. The pager reads the scroll flag, and each page receives both flags and can
 * write them. Whether chrome and arrow buttons are visible comes in as plain booleans, so that
 * choice is made outside this function.
 */
package ru.selnenor.chat.ui.viewer

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.ChatMediaViewerItem

@Composable
internal fun ChatMediaViewerContent(
    pagerState: PagerState,
    showChrome: Boolean,
    showNavigationButtons: Boolean,
    items: List<ChatMediaViewerItem>,
    scope: CoroutineScope,
    currentItem: ChatMediaViewerItem?,
    pagerScrollEnabledState: MutableState<Boolean>,
    host: ChatMediaViewerHost,
    onVideoEvent: (ChatMediaViewerItem, String) -> Unit,
    currentVideoChromeVisibleState: MutableState<Boolean>,
    context: Context,
    currentShareUri: Uri?,
    onDismiss: () -> Unit,
    viewerTitle: String,
) {
    // Children are drawn in order, so the top bar, arrow buttons and caption panel placed after
    // the pager sit above the media.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Swiping follows pagerScrollEnabledState, the same state handed to every page, so a page
        // that changes it turns swiping on or off for the whole pager; the arrow buttons below can
        // still change pages either way.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = pagerScrollEnabledState.value,
        ) { page ->
            ChatMediaViewerPage(
                items = items,
                pagerState = pagerState,
                host = host,
                onVideoEvent = onVideoEvent,
                pagerScrollEnabledState = pagerScrollEnabledState,
                currentVideoChromeVisibleState = currentVideoChromeVisibleState,
                page = page,
            )
        }
        // The top bar is shown only while chrome is visible; statusBarsPadding keeps its
        // translucent rounded surface below the status bar.
        if (showChrome) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                shape = RoundedCornerShape(22.dp),
                color = Color.Black.copy(alpha = 0.58f),
            ) {
                ChatMediaViewerTopBar(
                    currentItem = currentItem,
                    context = context,
                    host = host,
                    currentShareUri = currentShareUri,
                    onDismiss = onDismiss,
                    viewerTitle = viewerTitle,
                    pagerState = pagerState,
                    items = items,
                )
            }
        }
        // Arrows appear only with chrome visible, the navigation-buttons setting on and at least
        // two items, since with one item there is nowhere to move.
        if (showChrome && showNavigationButtons && items.size > 1) {
            // Remembered per pager state and scope so the same lambda is reused across
            // recompositions; the current page is read at click time, not captured.
            val goToPrevious = remember(pagerState, scope) {
                {
                    // Clamping keeps the target at 0 or above: on page 0 it gives 0 again, which
                    // equals the current page, so no coroutine is launched and the click does
                    // nothing.
                    val targetPage = (pagerState.currentPage - 1).coerceAtLeast(0)
                    if (targetPage != pagerState.currentPage) {
                        scope.launch {
                            pagerState.navigateToPage(targetPage)
                        }
                    }
                }
            }
            IconButton(
                onClick = goToPrevious,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 10.dp),
            ) {
                // On the first page the arrow is dimmed to 35% alpha rather than hidden; the
                // button stays clickable, but its click does nothing there.
                Icon(
                    imageVector = Icons.Filled.ChevronLeft,
                    contentDescription = "Предыдущее медиа",
                    tint = if (pagerState.currentPage > 0) {
                        Color.White
                    } else {
                        Color.White.copy(alpha = 0.35f)
                    },
                    modifier = Modifier.size(38.dp),
                )
            }

            // items is a key here too because the lambda reads items.lastIndex; without it a
            // changed list would leave the lambda using the old list's bound.
            val goToNext = remember(pagerState, items, scope) {
                {
                    // With 3 items on page 2, the clamp gives min(3, 2) = 2, equal to the current
                    // page, so nothing happens; from page 1 it gives 2 and navigation starts.
                    val targetPage = (pagerState.currentPage + 1).coerceAtMost(items.lastIndex)
                    if (targetPage != pagerState.currentPage) {
                        scope.launch {
                            pagerState.navigateToPage(targetPage)
                        }
                    }
                }
            }
            IconButton(
                onClick = goToNext,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 10.dp),
            ) {
                // Dimmed the same way once the last page is reached.
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = "Следующее медиа",
                    tint = if (pagerState.currentPage < items.lastIndex) {
                        Color.White
                    } else {
                        Color.White.copy(alpha = 0.35f)
                    },
                    modifier = Modifier.size(38.dp),
                )
            }
        }
        // The caption panel is only for image items and, unlike the top bar and arrows, does not
        // depend on showChrome.
        val imageOverlayItem = currentItem?.takeIf { it.kind == ChatMediaKind.Image }
        // When overlayText returns null no panel is drawn; otherwise the text sits in a surface
        // anchored at the bottom and padded above the navigation bar.
        imageOverlayItem?.let { item ->
            overlayText(item)?.let { overlayText ->
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding(),
                    shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                    color = Color.Black.copy(alpha = 0.62f),
                ) {
                    // Long text is cut at five lines with an ellipsis, so the panel's height stays
                    // bounded.
                    Text(
                        text = overlayText,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                        color = Color.White,
                        maxLines = 5,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
