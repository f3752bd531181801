/*
 * Draws the viewer's forward arrow and dims it once the pager reaches the last item.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.util.ChatMediaViewerItem

class ChatMediaViewerNextIcon(private val pagerState: PagerState, private val items: List<ChatMediaViewerItem>) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Default.NavigateNext,
            contentDescription = stringResource(R.string.chat_viewer_next),
            tint = if (pagerState.currentPage < items.lastIndex) Color.White else Color.White.copy(alpha = 0.28f)
        )
    }
}
