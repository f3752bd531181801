/*
 * Shows chat media items in a full-screen dialog with a horizontal pager, opening on the item
 * whose message id matches. ChatMediaViewerDialog owns the shared state (pager state, a
 * scroll-enabled flag and the current video's chrome-visibility flag) and hands it to
 * ChatMediaViewerContent, which draws ViewerRoot plus optional previous and next buttons. Children
 * write back only through callbacks that set those MutableStates. From them the dialog works out
 * whether viewer controls show and which share Uri to offer. Each settled page is reported to
 * onItemSettled.
 */
package ru.selnenor.chat.ui.viewer

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.ChatMediaViewerItem
import ru.selnenor.chat.ui.util.localePopupConfiguration
import ru.selnenor.chat.ui.util.localePopupProviders

// Full-screen media viewer: opens on the item with the given message id, pages through all
// items and reports the settled item.
@Composable
fun ChatMediaViewerDialog(
    items: List<ChatMediaViewerItem>,
    initialMessageId: String,
    viewerTitle: String,
    showNavigationButtons: Boolean,
    onDismiss: () -> Unit,
    onItemSettled: (ChatMediaViewerItem) -> Unit = {},
    onVideoEvent: (ChatMediaViewerItem, String) -> Unit = { _: ChatMediaViewerItem, _: String -> },
    host: ChatMediaViewerHost = LocalChatMediaViewerHost.current,
) {
    // An empty list returns before any state is remembered, so no dialog is shown and the pager is
    // never built with zero pages.
    if (items.isEmpty()) {
        return
    }

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // indexOfFirst yields -1 when no id matches, and takeIf turns that into the fallback page 0.
    // For ids [a, b, c], "b" opens page 1 and "z" opens page 0.
    val initialPage = items.indexOfFirst { it.messageId == initialMessageId }.takeIf { it >= 0 } ?: 0
    // initialPage is only used when the pager state is first created, so a later initialMessageId
    // does not move the pager.
    val pagerState = rememberPagerState(initialPage) { items.size }
    // ViewerRoot switches swiping off and on through onScrollEnabledChange.
    val pagerScrollEnabled = remember { mutableStateOf(true) }
    val currentVideoChromeVisible = remember { mutableStateOf(true) }

    // currentPage changes during a swipe, so this item and the values derived from it follow the
    // page nearest the viewport, not the settled one.
    val currentItem = items.getOrNull(pagerState.currentPage)
    // Recomputed on every recomposition for the current item. It is null when there is no current
    // item.
    val currentShareUri = currentItem?.let { item ->
        resolveShareUri(context, item, host.downloadManager)
    }
    // Controls are hidden only while a video has hidden its own chrome.
    val currentViewerControlsVisible = !(currentItem?.kind == ChatMediaKind.Video && !currentVideoChromeVisible.value)

    // Keyed on settledPage and items, so it reports once per settle and again when the list
    // changes, but not on every page passed mid-swipe.
    LaunchedEffect(pagerState.settledPage, items) {
        items.getOrNull(pagerState.settledPage)?.let(onItemSettled)
    }
    // Resets to visible whenever the current item changes, so a video that hid its chrome does not
    // leave the controls hidden on the next item.
    LaunchedEffect(currentItem?.messageId, currentItem?.kind) {
        currentVideoChromeVisible.value = true
    }

    // Read in the caller's composition and provided again inside the dialog content below.
    val dialogCompositionLocalProviders = localePopupProviders()

    // usePlatformDefaultWidth = false lets the black surface fill the screen instead of the
    // platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val view = LocalView.current
        // window is null when the view's parent is not a DialogWindowProvider. The effect below
        // reruns if the window changes.
        val window = (view.parent as? DialogWindowProvider)?.window
        LaunchedEffect(window) {
            window.applyDialogWindow()
        }
        CompositionLocalProvider(*dialogCompositionLocalProviders) {
            ChatMediaViewerContent(
                pagerState = pagerState,
                showNavigationButtons = showNavigationButtons,
                currentViewerControlsVisible = currentViewerControlsVisible,
                items = items,
                coroutineScope = coroutineScope,
                currentItem = currentItem,
                pagerScrollEnabled = pagerScrollEnabled,
                host = host,
                currentVideoChromeVisible = currentVideoChromeVisible,
                currentShareUri = currentShareUri,
                onDismiss = onDismiss,
                viewerTitle = viewerTitle,
                onVideoEvent = onVideoEvent
            )
        }
    }
}

// region UI

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ChatMediaViewerContent(
    pagerState: PagerState,
    showNavigationButtons: Boolean,
    currentViewerControlsVisible: Boolean,
    items: List<ChatMediaViewerItem>,
    coroutineScope: CoroutineScope,
    currentItem: ChatMediaViewerItem?,
    pagerScrollEnabled: MutableState<Boolean>,
    host: ChatMediaViewerHost,
    currentVideoChromeVisible: MutableState<Boolean>,
    currentShareUri: Uri?,
    onDismiss: () -> Unit,
    viewerTitle: String,
    onVideoEvent: (ChatMediaViewerItem, String) -> Unit,
) {
    val cfg = localePopupConfiguration()
    val strings = mediaViewerStrings(cfg)

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .semantics { this.testTagsAsResourceId = true },
        color = Color.Black,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            ViewerRoot(
                items = items,
                pagerState = pagerState,
                currentItem = currentItem,
                scrollEnabled = pagerScrollEnabled.value,
                host = host,
                onVideoChromeVisibilityChange = {
                    currentVideoChromeVisible.value = it
                },
                onScrollEnabledChange = { pagerScrollEnabled.value = it },
                strings = strings,
                currentViewerControlsVisible = currentViewerControlsVisible,
                viewerTitle = viewerTitle,
                onDismiss = onDismiss,
                currentShareUri = currentShareUri,
                onVideoEvent = onVideoEvent
            )
            // Navigation buttons only appear when enabled and there is more than one item.
            if (showNavigationButtons && items.size > 1) {
                // With 3 items, page 0 shows only the right button, page 1 both, and page 2 only
                // the left one.
                if (pagerState.currentPage > 0) {
                    MediaViewerNavButton(
                        modifier = Modifier.align(Alignment.CenterStart),
                        icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        description = strings.previous,
                        onClick = {
                            coroutineScope.launch {
                                // The target is taken from currentPage at click time. It is
                                // launched in the dialog's coroutine scope because
                                // animateScrollToPage suspends.
                                pagerState.animateScrollToPage(pagerState.currentPage - 1)
                            }
                        },
                    )
                }
                if (pagerState.currentPage < items.lastIndex) {
                    MediaViewerNavButton(
                        modifier = Modifier.align(Alignment.CenterEnd),
                        icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        description = strings.next,
                        onClick = {
                            coroutineScope.launch {
                                pagerState.animateScrollToPage(pagerState.currentPage + 1)
                            }
                        },
                    )
                }
            }
        }
    }
}

// endregion
