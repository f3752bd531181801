/*
 * Renders a chat's pinned messages as a banner that shows one pin at a time, with a pushpin icon,
 * an accent bar, a label and a one-line preview. The index of the shown pin is kept in remembered
 * state. With several pins, tapping the banner advances that index and a small go-to button
 * reports the shown pin's message id through onScrollToMessage. With a single pin, tapping the
 * banner reports the id directly. The previewText helper supplies the preview line and falls back
 * to a media label when the pin has no text.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.selnenor.chat.core.model.PinnedMessage
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
fun PinnedMessagesBanner(
    pinnedMessages: List<PinnedMessage>,
    colors: ChatUiColors,
    onScrollToMessage: (messageId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early draws nothing for an empty list, which also keeps size - 1 below from going
    // negative.
    if (pinnedMessages.isEmpty()) return
    val context = LocalContext.current
    // Keyed on the list size, so the index resets to the first pin whenever the number of pins
    // changes. A change of contents at the same size keeps the current index.
    var activeIndex by remember(pinnedMessages.size) { mutableStateOf(0) }
    // Clamping keeps the list lookup in range; for example, an index of 3 with three pins becomes
    // 2.
    val safeIndex = activeIndex.coerceIn(0, pinnedMessages.size - 1)
    val active = pinnedMessages[safeIndex]

    Surface(
        modifier = modifier.fillMaxWidth()
            .clickable {
                // With several pins a tap cycles to the next one; with a single pin it jumps to the message
                if (pinnedMessages.size > 1) {
                    // Wraps around: with three pins, index 2 becomes (2 + 1) % 3 = 0, back to the
                    // first pin.
                    activeIndex = (safeIndex + 1) % pinnedMessages.size
                } else {
                    onScrollToMessage(active.messageId)
                }
            },
        color = colors.cardBg,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.PushPin,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.primary,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Box(
                modifier = Modifier.width(3.dp).height(34.dp).clip(RoundedCornerShape(2.dp)).background(colors.primary),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The indexed label receives a 1-based position, so the second of three pins is
                // formatted with 2 and 3.
                val label = if (pinnedMessages.size > 1) stringResource(
                    R.string.chat_pinned_message_indexed,
                    safeIndex + 1,
                    pinnedMessages.size,
                ) else stringResource(R.string.chat_pinned_message)
                Text(text = label, color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = previewText(context, active),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // With one pin, a tap on the banner already scrolls, so only trailing spacing is added
            // instead of the go-to button.
            if (pinnedMessages.size == 1) {
                Spacer(modifier = Modifier.width(8.dp))
            } else {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = colors.primary.copy(alpha = 0.12f),
                    modifier = Modifier.clickable { onScrollToMessage(active.messageId) },
                ) {
                    Text(
                        text = stringResource(R.string.chat_pinned_goto),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = colors.primary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Builds the single preview line for a pin, preferring its own text over a generic media label.
 */
private fun previewText(context: Context, pin: PinnedMessage): String {
    // Surrounding whitespace is trimmed, so a null or whitespace-only preview falls through to the
    // media label.
    val text = pin.preview?.trim().orEmpty()
    if (text.isNotEmpty()) return text
    // The type is lowercased with the root locale, so "IMAGE" matches "image". A null or any other
    // type is shown with the generic file label.
    return when (pin.mediaType?.lowercase(Locale.ROOT)) {
        "image" -> context.getString(R.string.chat_pinned_preview_photo)
        "video" -> context.getString(R.string.chat_pinned_preview_video)
        else -> context.getString(R.string.chat_media_file)
    }
}
