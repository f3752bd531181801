/*
 * Renders a message's formatted creation time, followed by a delivery-status marker that appears
 * only for outgoing messages. The status marker is chosen by matching the status string against
 * literal values, and its colours come from the supplied ChatUiColors.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.formatTime

/**
 * The status string is matched case-sensitively against "sending", "failed", "delivered" and
 * "read".
 */
@Composable
internal fun ChatMessageTimestamp(
    createdAt: String,
    isOutgoing: Boolean,
    status: String,
    colors: ChatUiColors,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = formatTime(createdAt),
            color = if (isOutgoing) colors.textSecondary else colors.textHint,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
        )
        // For incoming messages the status is ignored entirely and only the time is drawn.
        if (isOutgoing) {
            when (status) {
                "sending" -> {
                    Icon(
                        imageVector = Icons.Default.Schedule,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = colors.textSecondary,
                    )
                }
                "failed" -> {
                    Text(
                        text = "!",
                        color = colors.error,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
                else -> {
                    // Any other status, including an unknown or empty string, falls through to a
                    // single check mark.
                    val isReadOrLater = status == "delivered" || status == "read"
                    Text(
                        text = if (isReadOrLater) "✓✓" else "✓",
                        color = if (status == "read") colors.accent else colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
        }
    }
}
