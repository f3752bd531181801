/*
 * Renders a voice message's transcript as small body text in the primary text colour.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun VoiceTranscriptText(msg: Message, colors: ChatUiColors) {
    // msg.voiceTranscript must be non-null before this is called, because a null value makes the
    // !! throw a NullPointerException.
    Text(
        text = msg.voiceTranscript!!,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        color = colors.textPrimary,
        fontSize = 13.sp,
        style = MaterialTheme.typography.bodySmall,
    )
}
