package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.core.model.ReplyInfo
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.LocalChatTextScale

/**
 * Quotes longer than 80 characters get an ellipsis appended: 100 characters show 80 plus "…",
 * exactly 80 show none. The two-line limit may cut the preview further.
 */
@Composable
private fun MessageGroupBubbleContent(
    reply: ReplyInfo,
    colors: ChatUiColors,
) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both font sizes are multiplied by the chat text scale; at 1.5 the label is 16.5 sp and
        // the preview 15 sp.
        val scale = LocalChatTextScale.current
        // A null sender name falls back to the unknown-sender string before the label is
        // formatted.
        Text(
            text = stringResource(
                R.string.chat_reply_to_label,
                reply.senderName ?: stringResource(R.string.chat_unknown_sender),
            ),
            color = colors.textSecondary,
            fontSize = 11.sp * scale,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
        // Preview of the quoted text, cut to 80 characters
        Text(
            text = reply.content.take(80) + if (reply.content.length > 80) "\u2026" else "",
            color = colors.textHint,
            fontSize = 10.sp * scale,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
