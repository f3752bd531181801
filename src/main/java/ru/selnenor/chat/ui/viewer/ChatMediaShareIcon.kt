/*
 * Draws the white share icon for the viewer's top bar, with its description taken from string
 * resources.
 */
package ru.selnenor.chat.ui.viewer

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R

/** Иконка «Поделиться» в верхней панели */
@Composable
private fun ChatMediaShareIcon(currentShareUri: Uri?) {
    Icon(
        Icons.Default.Share,
        contentDescription = stringResource(R.string.chat_viewer_share),
        tint = if (currentShareUri != null) {
            Color.White
        } else {
            Color.White.copy(alpha = 0.35f)
        },
    )
}
