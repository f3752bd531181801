/*
 * Draws the media viewer's close icon in white, with its accessibility label taken from the
 * chat_action_close string resource; it has no click handling of its own.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R

@Composable
internal fun ChatMediaViewerClose() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.chat_action_close),
        tint = Color.White,
    )
}
