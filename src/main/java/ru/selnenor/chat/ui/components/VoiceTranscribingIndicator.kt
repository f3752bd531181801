/*
 * Shows a small spinner while a voice message is being transcribed and a compact "Aa" label
 * otherwise, both in the secondary text colour.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun VoiceTranscribingIndicator(isVoiceTranscribing: Boolean, colors: ChatUiColors) {
    if (isVoiceTranscribing) {
        // The indeterminate spinner is fixed at 12 dp with a 1.5 dp stroke, and its horizontal
        // padding matches the label's.
        CircularProgressIndicator(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 5.dp)
                .size(12.dp),
            color = colors.textSecondary,
            strokeWidth = 1.5.dp,
        )
    } else {
        // Shown whenever isVoiceTranscribing is false, as a fixed "Aa" at 11 sp with 4 dp of
        // vertical padding.
        Text(
            text = "Aa",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = colors.textSecondary,
            fontSize = 11.sp,
        )
    }
}
