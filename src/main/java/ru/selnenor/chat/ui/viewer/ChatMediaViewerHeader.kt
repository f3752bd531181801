/*
 * Draws the media viewer's top bar: a title, a line with the item's timestamp and page position, a
 * share button and a close button. Content reads pagerState on each composition, so the position
 * counter follows paging, while currentItem and currentShareUri stay as passed to the constructor.
 */
package ru.selnenor.chat.ui.viewer

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.util.ChatMediaViewerItem

/**
 * currentItem feeds the timestamp and the share action, and currentShareUri only decides whether
 * sharing is enabled; either may be null.
 */
class ChatMediaViewerHeader(
    private val currentItem: ChatMediaViewerItem?,
    private val context: Context,
    private val host: ChatMediaViewerHost,
    private val currentShareUri: Uri?,
    private val onDismiss: () -> Unit,
    private val viewerTitle: String,
    private val pagerState: PagerState,
    private val items: List<ChatMediaViewerItem>
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the text column the width left over after the two buttons, so a long
            // title ellipsizes instead of pushing the buttons aside.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 6.dp, end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A blank title, including one of only spaces, falls back to the string resource.
                Text(
                    text = viewerTitle.ifBlank { stringResource(R.string.chat_viewer_title_fallback) },
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The page index is zero-based, so one is added: on the first of 5 items this
                // reads 1/5. createdAt is passed as null when there is no current item.
                Text(
                    text = "${formatViewerTimestamp(currentItem?.createdAt)}  •  ${pagerState.currentPage + 1}/${items.size}",
                    color = Color.White.copy(alpha = 0.74f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Enabling follows currentShareUri, but the click shares currentItem through the
            // host's download manager, so a null item makes the click do nothing.
            IconButton(
                onClick = {
                    currentItem?.let { shareMediaItem(context, it, host.downloadManager) }
                },
                enabled = currentShareUri != null
            ) {
                // The tint follows the enabled flag and dims the icon to 32% opacity when there is
                // no share URI.
                ShareIcon(tint = if (currentShareUri != null) Color.White else Color.White.copy(alpha = 0.32f))
            }
            IconButton(onClick = onDismiss, content = { ChatMediaViewerClose() })
        }
    }
}
