/*
 * Shows an attachment's upload state as a small white row of an icon or ring plus a label. The
 * caller supplies whether the upload is done and the known percentage, and the badge picks one of
 * three looks from them.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R

/**
 * Upload state on a pending media preview, white on the dark pill around it: a check once the
 * bytes are all sent, a ring filled to the percentage while they go out, and a spinning ring with
 * the sending label while the percentage is still unknown.
 */
@Composable
internal fun UploadProgressBadge(
    uploadDone: Boolean,
    uploadProgressPercent: Int?,
) {
    // Padding and spacing are small so the row fits inside the dark pill the caller draws around
    // it.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Cases are checked in order, so uploadDone wins even when a percentage is still given.
        when {
            // The check mark carries the ready string as its content description, since it has no
            // visible label.
            uploadDone -> Icon(
                imageVector = Icons.Default.Check,
                contentDescription = stringResource(R.string.chat_attach_ready),
                modifier = Modifier.size(12.dp),
                tint = Color.White,
            )
            // A known percentage fills the ring and is printed beside it, e.g. 37 gives a ring at
            // 0.37 and the text "37%".
            uploadProgressPercent != null -> {
                CircularProgressIndicator(
                    progress = { uploadProgressPercent / 100f },
                    modifier = Modifier.size(12.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = "$uploadProgressPercent%",
                    color = Color.White,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            else -> {
                // Without a percentage the ring spins indeterminately, next to the sending label.
                CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Color.White, strokeWidth = 2.dp)
                Text(
                    text = stringResource(R.string.chat_upload_sending),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
