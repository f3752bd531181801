/*
 * Shows a message's media file size as small, medium-weight white text, using formatMediaSize for
 * the wording.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.util.formatMediaSize

@Composable
internal fun MediaSizeLabel(msg: Message) {
    // The colour is fixed white rather than taken from the theme, and the padding keeps the text
    // off its container's edges.
    Text(
        text = formatMediaSize(msg.mediaFileSize),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
    )
}
