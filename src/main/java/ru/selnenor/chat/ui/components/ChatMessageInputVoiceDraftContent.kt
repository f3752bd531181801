/*
 * Draws the composer row for a voice recording that has been stopped but not sent. The row is
 * stateless: the parent owns the draft and its playback, and passes in only the draft length and
 * whether it is playing. Each of the three buttons forwards its tap to a callback. The play flag
 * is the only input that changes what the buttons look like. The duration text takes the spare
 * width, which pushes send to the far end.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * The composer row for a stopped voice recording that has not been sent yet: discard, listen
 * (play / pause) with its length, and send.
 */
@Composable
internal fun ChatMessageInputVoiceDraftContent(
    onDiscardVoiceDraft: () -> Unit,
    onSendVoiceDraft: () -> Unit,
    colors: ChatUiColors,
    onPlayPauseVoiceDraft: () -> Unit,
    voiceDraftDurationMs: Long,
    voiceDraftIsPlaying: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Discarding shares its content description with the delete button of the locked recording
        // row.
        IconButton(onClick = onDiscardVoiceDraft) {
            Icon(
                Icons.Filled.Delete,
                contentDescription = stringResource(R.string.chat_input_delete_recording),
                tint = colors.error,
            )
        }
        // One button covers both play and pause. Its icon and its spoken description both follow
        // voiceDraftIsPlaying, so the button only changes after the parent flips that flag.
        IconButton(onClick = onPlayPauseVoiceDraft) {
            Icon(
                if (voiceDraftIsPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = stringResource(
                    if (voiceDraftIsPlaying) R.string.chat_voice_preview_pause else R.string.chat_voice_preview_play,
                ),
                tint = colors.primary,
            )
        }
        // The text shows the full draft length as passed in, not a live playback position. The
        // weight makes it fill the middle of the row.
        Text(
            text = formatRecordingTimer(voiceDraftDurationMs),
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        // Send keeps the same 46 dp accent circle as the other composer rows, so the button sits
        // in the same place after a recording stops.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(colors.gradientStart),
            contentAlignment = Alignment.Center,
        ) {
            IconButton(onClick = onSendVoiceDraft) {
                Icon(
                    Icons.Filled.Send,
                    contentDescription = stringResource(R.string.chat_action_send),
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
