/*
 * Renders a compact quote of the message being replied to: a label naming the quoted sender, with
 * a localized fallback when the name is null, and a shortened excerpt of its content, both sized
 * by the ambient chat text scale.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.LocalChatTextScale

/**
 * Precondition: message.replyTo must be non-null, because each !! access throws a
 * NullPointerException otherwise, so callers should show this only for replies.
 */
@Composable
internal fun ReplyPreview(message: Message, colors: ChatUiColors) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Base font sizes are multiplied by this scale, so a scale of 1.5 gives a 16.5sp label and
        // a 15sp excerpt.
        val ts = LocalChatTextScale.current
        Text(
            stringResource(R.string.chat_reply_to_label, message.replyTo!!.senderName ?: stringResource(R.string.chat_unknown_sender)),
            color = colors.textSecondary,
            fontSize = (11 * ts).sp,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
        // Quoted content is cut to 80 characters, with "..." marking the cut
        Text(message.replyTo!!.content.take(80) + if (message.replyTo!!.content.length > 80) "..." else "", color = colors.textHint, fontSize = (10 * ts).sp, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
    }
}
