package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.util.formatMediaSize

/**
 * White label for the dark badge on a media preview: the kind, and the size when it is known,
 * e.g. "Видео • 12.4 МБ". A size of zero or less is left out.
 */
@Composable
internal fun MediaTypeBadge(
    mediaKind: String,
    sizeBytes: Long,
) {
    Text(
        text = if (sizeBytes > 0L) "$mediaKind • ${formatMediaSize(sizeBytes)}" else mediaKind,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelSmall,
    )
}
