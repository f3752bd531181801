package ru.selnenor.chat.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R

/** Share glyph of the viewer's top bar; the caller dims [tint] while there is nothing to share. */
@Composable
internal fun ShareIcon(tint: Color) {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = stringResource(R.string.chat_viewer_share),
        tint = tint,
    )
}
