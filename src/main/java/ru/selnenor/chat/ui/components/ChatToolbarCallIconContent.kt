/*
 * Draws the toolbar's audio-call icon at 22 dp, tinted with the theme's primary text colour and
 * labelled with the audio-call string for accessibility.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun ChatToolbarCallIconContent(
    colors: ChatUiColors,
) {
    // The positional arguments are the image vector, the content description and the modifier, and
    // no click handling is attached here.
    Icon(
        Icons.Default.Call,
        stringResource(R.string.chat_action_audio_call),
        Modifier.size(22.dp),
        tint = colors.textPrimary,
    )
}
