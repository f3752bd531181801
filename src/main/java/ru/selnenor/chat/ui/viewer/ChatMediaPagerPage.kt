package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.ChatMediaViewerItem

/** Контент одной страницы пейджера */
@Composable
private fun PagerScope.ChatMediaPagerPage(
    page: Int,
    items: List<ChatMediaViewerItem>,
    pagerState: PagerState,
    host: ChatMediaViewerHost,
    onVideoEvent: (ChatMediaViewerItem, String) -> Unit,
    pagerScrollEnabled: MutableState<Boolean>,
    currentVideoChromeVisible: MutableState<Boolean>,
) {
    // page must be a valid index into items, otherwise this throws.
    val item = items[page]
    when (item.kind) {
        // Uses the preview when mediaPath is null. Only the current page may toggle pager
        // scrolling, so offscreen pages cannot lock or unlock it.
        ChatMediaKind.Image -> ChatMediaImagePage(
            path = item.mediaPath ?: item.previewPath,
            downloadUrl = item.mediaUrl,
            downloadProgress = item.downloadProgress,
            sizeBytes = item.fileSize,
            isActive = pagerState.currentPage == page,
            onScrollEnabledChange = { enabled ->
                if (pagerState.currentPage == page) pagerScrollEnabled.value = enabled
            },
        )

        // The same current-page guard applies to chrome visibility.
        ChatMediaKind.Video -> ChatMediaVideoPage(
            item = item,
            host = host,
            isActive = pagerState.currentPage == page,
            onControllerVisibilityChanged = { visible ->
                if (pagerState.currentPage == page) {
                    currentVideoChromeVisible.value = visible
                }
            },
            onPlaybackEvent = { event ->
                onVideoEvent(item, event)
            },
        )

        // Voice items leave the page empty.
        ChatMediaKind.Voice -> Unit
    }
}
