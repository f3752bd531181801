/*
 * Draws a circular avatar at a given size. A missing url falls back to a gradient circle with an
 * emoji or initial; otherwise RoomAvatar draws the picture. An optional camera badge sits at the
 * lower right, and the sizes of the text, badge and ring all scale with size.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.ui.components.RoomAvatar
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * A round avatar: the image at [url] when there is one, otherwise [placeholderEmoji] on the chat
 * gradient (or the first letter of [name] when no emoji is given). With [showEditOverlay] a small
 * camera badge marks it as tappable for picking a new picture.
 */
@Composable
internal fun Avatar(
    url: String?,
    name: String,
    size: Dp,
    colors: ChatUiColors,
    placeholderEmoji: String? = null,
    onClick: (() -> Unit)? = null,
    showEditOverlay: Boolean = false,
) {
    // Clipping and the click handler are added only when onClick is given, so the touch area
    // follows the circle; without onClick the box takes no clicks.
    Box(
        modifier = Modifier
            .size(size)
            .then(if (onClick != null) Modifier.clip(CircleShape).clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // A null, empty or whitespace-only url counts as no picture.
        if (url.isNullOrBlank()) {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(colors.gradientStart, colors.accent))),
                contentAlignment = Alignment.Center,
            ) {
                // The emoji wins over the initial, and a name that is blank after trimming shows
                // "?". The font is 42% of size, e.g. 48dp gives about 20sp.
                Text(
                    text = placeholderEmoji ?: name.trim().take(1).uppercase().ifEmpty { "?" },
                    color = colors.bubbleTextMine,
                    fontSize = (size.value * 0.42f).sp,
                )
            }
        } else {
            // Passes isGroup = true and the same two gradient colours; name serves as RoomAvatar's
            // fallback title.
            RoomAvatar(
                fallbackTitle = name,
                avatarUrl = url,
                isGroup = true,
                size = size,
                color1 = colors.gradientStart,
                color2 = colors.accent,
            )
        }
        if (showEditOverlay) {
            // The badge is 36% of the avatar with a 3% ring in the dialog background colour, e.g.
            // 80dp gives a 28.8dp badge with a 2.4dp ring. It is drawn last, so it sits above the
            // picture.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.36f)
                    .clip(CircleShape)
                    .background(colors.accent)
                    .border(width = size * 0.03f, color = colors.dialogBg, shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // With a null description, screen readers skip the icon; it is 20% of the avatar
                // size.
                Icon(
                    imageVector = Icons.Default.PhotoCamera,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.2f),
                    tint = colors.bubbleTextMine,
                )
            }
        }
    }
}
