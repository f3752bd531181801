/*
 * Shows the chat_viewer_video_play_failed message as white text, padded 16dp left and right and
 * 12dp top and bottom.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R

@Composable
internal fun ChatMediaViewerVideoFailedText() {
    // TextAlign.Center centers each line within the text's own width, which matters once the
    // message wraps onto several lines.
    Text(
        text = stringResource(R.string.chat_viewer_video_play_failed),
        modifier =
            Modifier.padding(
                horizontal = 16.dp,
                vertical = 12.dp,
            ),
        color = Color.White,
        textAlign = TextAlign.Center,
    )
}
