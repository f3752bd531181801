/*
 * Lays out the media viewer with no state of its own: the pager, the visibility of the controls
 * and the swipe lock all come from the caller. Each page is drawn by ChatMediaPagerPage, which
 * gets the full item list and its index. Pages report through callbacks, the caller updates
 * scrollEnabled, and that value comes back here as the pager's userScrollEnabled, which closes the
 * loop that stops swiping on a zoomed image. The header and caption read the caller's currentItem,
 * not the page.
 */
package ru.selnenor.chat.ui.viewer

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.util.ChatMediaKind
import ru.selnenor.chat.ui.util.ChatMediaViewerItem

/**
 * The media viewer's content under the navigation arrows. Children draw in order, so the pager
 * sits underneath and the top bar and the caption overlay are layered over the media. The top
 * bar follows [currentViewerControlsVisible]; the caption overlay is drawn only for images (videos
 * draw their own). Pages report pager swipe locks through [onScrollEnabledChange] and a video's
 * chrome through [onVideoChromeVisibilityChange]; only the current page is heard.
 */
@Composable
internal fun ViewerRoot(
    items: List<ChatMediaViewerItem>,
    pagerState: PagerState,
    currentItem: ChatMediaViewerItem?,
    scrollEnabled: Boolean,
    host: ChatMediaViewerHost,
    onVideoChromeVisibilityChange: (Boolean) -> Unit,
    onScrollEnabledChange: (Boolean) -> Unit,
    strings: MediaViewerStrings,
    currentViewerControlsVisible: Boolean,
    viewerTitle: String,
    onDismiss: () -> Unit,
    currentShareUri: Uri?,
    onVideoEvent: (ChatMediaViewerItem, String) -> Unit,
) {
    // The context is read once here and handed to the header as a parameter.
    val context = LocalContext.current
    // The black background fills the screen behind the pager, so media that does not fill its page
    // sits on black.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // userScrollEnabled only blocks swipe gestures; scrolling the pager in code through
        // pagerState still works while scrollEnabled is false.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = scrollEnabled,
        ) { page ->
            ChatMediaPagerPage(
                page = page,
                items = items,
                pagerState = pagerState,
                host = host,
                onVideoEvent = onVideoEvent,
                onScrollEnabledChange = onScrollEnabledChange,
                onVideoChromeVisibilityChange = onVideoChromeVisibilityChange,
            )
        }
        // The top bar sits below the status bar on a translucent rounded surface and is left out
        // of composition entirely when the controls are hidden.
        if (currentViewerControlsVisible) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                shape = RoundedCornerShape(22.dp),
                color = Color.Black.copy(alpha = 0.58f),
            ) {
                // ifBlank swaps in the fallback title for an empty or whitespace-only viewerTitle,
                // so both "" and "  " show strings.titleFallback.
                ChatMediaViewerHeader(
                    currentItem = currentItem,
                    context = context,
                    host = host,
                    currentShareUri = currentShareUri,
                    onDismiss = onDismiss,
                    viewerTitle = viewerTitle.ifBlank { strings.titleFallback },
                    pagerState = pagerState,
                    items = items,
                ).Content()
            }
        }
        // The caption overlay is drawn only for images and ignores the chrome state.
        currentItem?.takeIf { it.kind == ChatMediaKind.Image }?.overlayText()?.let { overlayText ->
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = Color.Black.copy(alpha = 0.62f),
            ) {
                // At most five lines are shown, with an ellipsis after that, so a long caption
                // cannot cover most of the image.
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
