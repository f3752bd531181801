/*
 * Draws the body of a location message from a Geo plus an optional snapshot URL and blur hash. Tap
 * and long press sit on the whole column, so the map, title and coordinates share the same two
 * gestures. The map slot, title and footer are stacked with 6 dp gaps. The footer reuses
 * ChatMessageTimestamp, so time and status look the same as in other message types.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.Geo
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.ChatImagePreview
import java.util.Locale

/**
 * Location message body: the map snapshot sent with the location (or a pin placeholder while
 * there is none), the place title and the coordinates, and the bubble's timestamp. A tap opens
 * the location; a long press opens the message menu.
 */
@Composable
fun ChatGeoContent(
    geo: Geo,
    mapPreviewUrl: String?,
    mapBlurHash: String?,
    isMine: Boolean,
    colors: ChatUiColors,
    createdAt: String,
    status: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // fillMaxWidth takes the full width when that width is bounded. When it isn't, the 220 dp
    // minimum keeps the map from collapsing.
    Column(
        modifier = Modifier
            .widthIn(min = 220.dp)
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The map slot is a fixed 140 dp tall; its surfaceVariant fill shows when there is no
        // snapshot and behind one that is still loading.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank URL skips the image entirely, so the blur hash is never drawn on its
            // own.
            if (!mapPreviewUrl.isNullOrBlank()) {
                // The description falls back to the location label only when the title is null;
                // the visible title below also treats a blank title as missing.
                ChatImagePreview(
                    url = mapPreviewUrl,
                    contentDescription = geo.title ?: stringResource(R.string.chat_attach_location),
                    modifier = Modifier.fillMaxSize(),
                    blurHash = mapBlurHash,
                )
            }
            // The pin marks the spot over the snapshot and stands alone without one.
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = colors.error,
            )
        }
        // Blank titles count as missing here, so a title of only spaces shows the generic location
        // label.
        Text(
            text = geo.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.chat_attach_location),
            color = colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // weight(1f) lets the timestamp be measured at its natural width first, and the
        // coordinates take whatever width is left.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Five decimals are about a metre, e.g. "55.75583, 37.61730".
            Text(
                text = String.format(Locale.US, "%.5f, %.5f", geo.latitude, geo.longitude),
                modifier = Modifier.weight(1f),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            // createdAt and status are passed through unchanged; formatting them is left to
            // ChatMessageTimestamp.
            ChatMessageTimestamp(createdAt, isMine, status, colors)
        }
    }
}
