/*
 * Draws the viewer's back arrow and dims it on the first page.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R

class ChatMediaViewerPrevIcon(private val pagerState: PagerState) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Default.NavigateBefore,
            contentDescription = stringResource(R.string.chat_viewer_prev),
            tint = if (pagerState.currentPage > 0) Color.White else Color.White.copy(alpha = 0.28f)
        )
    }
}
