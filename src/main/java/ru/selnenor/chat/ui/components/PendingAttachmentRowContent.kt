/*
 * Shows a 12 dp white spinner and label row for an attachment still being prepared or sent. One of
 * three states is picked in priority order: processing, then a known upload percentage, then a
 * generic sending label.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R

/**
 * Строка с индикатором обработки / отправки вложения для [ChatPendingAttachmentBubble].
 */
@Composable
internal fun PendingAttachmentRowContent(
    isProcessing: Boolean,
    uploadProgress: Int?,
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Processing wins even when uploadProgress is non-null, so an image with a uri never shows
        // a percentage here.
        if (isProcessing) {
            // No progress lambda is given, so this indicator spins without a fixed fill.
            CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Color.White, strokeWidth = 2.dp)
            Text(stringResource(R.string.chat_upload_processing), color = Color.White, style = MaterialTheme.typography.labelSmall)
        } else if (uploadProgress != null) {
            // The percentage is turned into a 0–1 fraction for the ring, so 45 fills 0.45 of it
            // and the label reads "45%".
            CircularProgressIndicator(
                progress = { uploadProgress / 100f },
                modifier = Modifier.size(12.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Text("$uploadProgress%", color = Color.White, style = MaterialTheme.typography.labelSmall)
        } else {
            // Used when progress is null and the attachment isn't processing, so the ring spins
            // without a fixed fill.
            CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Color.White, strokeWidth = 2.dp)
            Text(stringResource(R.string.chat_upload_sending), color = Color.White, style = MaterialTheme.typography.labelSmall)
        }
    }
}
