/*
 * Picks the composable for one pager page by media kind: images and videos get their own page, and
 * voice renders nothing. Callbacks from a page reach the parent only while that page is the
 * pager's current one, so pages that are not current cannot toggle swiping or the video chrome.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.ChatMediaViewerItem

/** Контент одной страницы пейджера */
@Composable
internal fun PagerScope.ChatMediaPagerPage(
    page: Int,
    items: List<ChatMediaViewerItem>,
    pagerState: PagerState,
    host: ChatMediaViewerHost,
    onVideoEvent: (ChatMediaViewerItem, String) -> Unit,
    onScrollEnabledChange: (Boolean) -> Unit,
    onVideoChromeVisibilityChange: (Boolean) -> Unit,
) {
    // page must be a valid index into items, or this throws.
    val item = items[page]
    when (item.kind) {
        // The source prefers mediaPath and falls back to previewPath when mediaPath is null.
        ChatMediaKind.Image -> ChatMediaImagePage(
            sourceUri = item.mediaPath ?: item.previewPath,
            missingMediaResourcePath = item.mediaUrl,
            imageProgress = item.downloadProgress,
            imageTotalBytes = item.fileSize,
            isPageCurrent = pagerState.currentPage == page,
            setAllowParentPagerSwipe = { enabled ->
                if (pagerState.currentPage == page) onScrollEnabledChange(enabled)
            },
        )

        ChatMediaKind.Video -> ChatMediaVideoPage(
            item = item,
            host = host,
            isCurrentPage = pagerState.currentPage == page,
            onOverlayVisibilityChanged = { visible ->
                if (pagerState.currentPage == page) {
                    onVideoChromeVisibilityChange(visible)
                }
            },
            onPlaybackEvent = { event ->
                onVideoEvent(item, event)
            },
        )

        // Voice items draw nothing on their page.
        ChatMediaKind.Voice -> Unit
    }
}
