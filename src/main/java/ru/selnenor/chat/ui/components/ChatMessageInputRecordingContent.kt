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
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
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
 * The composer row while a voice message is being recorded: a pulsing dot and the elapsed time,
 * then either the swipe hint (the finger still holds the record button, and the gesture handler
 * decides between lock, cancel and send) or, once locked, buttons to discard, stop into a
 * listenable draft, or send right away.
 */
@Composable
internal fun ChatMessageInputRecordingContent(
    isRecordingLocked: Boolean,
    colors: ChatUiColors,
    recordingDurationMs: Long,
    onCancelRecording: () -> Unit,
    onStopRecordingToPreview: () -> Unit,
    onFinishRecording: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        RecordingPulseDot()
        Text(
            text = formatRecordingTimer(recordingDurationMs),
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        if (!isRecordingLocked) {
            // While the button is held, the only affordance is the hint; releasing sends and a
            // swipe to the left cancels.
            Text(
                text = stringResource(R.string.chat_voice_swipe_hint),
                color = colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
        } else {
            Box(Modifier.weight(1f))
            IconButton(onClick = onCancelRecording) {
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = stringResource(R.string.chat_input_delete_recording),
                    tint = colors.error,
                )
            }
            IconButton(onClick = onStopRecordingToPreview) {
                Icon(
                    Icons.Filled.Stop,
                    contentDescription = stringResource(R.string.chat_voice_stop_to_preview),
                    tint = colors.textPrimary,
                )
            }
            // The send button keeps the composer's accent circle, like the regular send button.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(colors.gradientStart),
                contentAlignment = Alignment.Center,
            ) {
                IconButton(onClick = onFinishRecording) {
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
}
