/*
 * Draws the composer row shown while a video note records. The caller owns the camera and passes
 * its live preview view in; the view is hosted in a circle next to a timer, a progress bar and two
 * buttons. Every value shown is derived from the two duration parameters on each recomposition,
 * and the function keeps no state of its own. Both buttons hand their taps straight to the
 * caller's callbacks, and the row's contents never change with the recording state.
 */
package ru.selnenor.chat.ui.components

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * The composer row while a video note is being recorded: the live camera [preview] in a circle,
 * the elapsed time against the limit with a progress bar, and buttons to discard or send. The
 * preview view is owned by the caller, which binds the camera to it.
 */
@Composable
internal fun ChatMessageInputVideoNoteContent(
    preview: PreviewView,
    videoNoteMaxDurationSec: Int,
    videoNoteDurationMs: Long,
    colors: ChatUiColors,
    onCancelVideoNote: () -> Unit,
    onFinishVideoNote: () -> Unit,
) {
    // The limit is raised to at least 1 s, so a zero or negative limit cannot produce a zero
    // divisor in the progress bar. For example, a limit of 0 becomes 1000 ms and a limit of 60
    // becomes 60000 ms. Multiplying by 1000L keeps the arithmetic in Long.
    val maxMs = videoNoteMaxDurationSec.coerceAtLeast(1) * 1000L
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The rectangular camera view is cropped to a 72 dp circle, and the black background fills
        // the circle until frames arrive.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color.Black),
        ) {
            // The factory hands back the caller's own view instance. AndroidView runs the factory
            // only when the node is created, so a different preview passed later is not picked up
            // while this node stays in the composition.
            AndroidView(factory = { preview }, modifier = Modifier.fillMaxSize())
        }
        // The weight gives the timer column whatever width the fixed 72 dp circle and the two
        // buttons leave over.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RecordingPulseDot()
                // For example 5 s of a 60 s limit reads "0:05 / 1:00".
                Text(
                    text = formatRecordingTimer(videoNoteDurationMs) + " / " + formatRecordingTimer(maxMs),
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // For example, 15000 ms of a 60000 ms limit gives 0.25. The clamp keeps the bar full
            // if the reported duration runs past the limit.
            LinearProgressIndicator(
                progress = { (videoNoteDurationMs.toFloat() / maxMs).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                color = colors.primary,
                trackColor = colors.primary.copy(alpha = 0.15f),
            )
        }
        // The discard button uses the error tint, matching the delete button in the locked voice
        // recording row.
        IconButton(onClick = onCancelVideoNote) {
            Icon(
                Icons.Filled.Delete,
                contentDescription = stringResource(R.string.chat_video_note_delete),
                tint = colors.error,
            )
        }
        // The send button sits in the same 46 dp accent circle used by the other composer rows.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(colors.gradientStart),
            contentAlignment = Alignment.Center,
        ) {
            IconButton(onClick = onFinishVideoNote) {
                Icon(
                    Icons.Filled.Send,
                    contentDescription = stringResource(R.string.chat_video_note_send),
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
