/*
 * Renders a circular room avatar over a linear gradient background. A non-blank avatarUrl is
 * passed with the base URL from LocalChatBaseUrl to resolveMediaUrl and loaded with Coil.
 * Otherwise it shows a bookmark icon for saved rooms, a group icon for groups, or the title's
 * first letter. The saved flag also replaces the caller's gradient colours, while groups get
 * translucent versions of them.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import ru.selnenor.chat.ui.util.LocalChatBaseUrl
import ru.selnenor.chat.ui.util.resolveMediaUrl

/**
 * textSize defaults to 42% of the avatar size, so a 40.dp avatar gets a 16.8sp initial. color2
 * defaults to color1, which gives a single-colour fill.
 */
@Composable
fun RoomAvatar(
    fallbackTitle: String,
    avatarUrl: String?,
    isGroup: Boolean,
    size: Dp,
    modifier: Modifier = Modifier,
    color1: Color,
    color2: Color = color1,
    contentColor: Color = Color.White,
    iconTint: Color = Color.White,
    textSize: TextUnit = (size.value * 0.42f).sp,
    isSaved: Boolean = false,
) {
    // ImageRequest.Builder needs the context, and baseUrl goes to resolveMediaUrl together with
    // avatarUrl.
    val context = LocalContext.current
    val baseUrl = LocalChatBaseUrl.current

    // Избранное — фиксированный градиент, не зависит от темы
    val savedColor1 = Color(0xFF2AABEE)
    val savedColor2 = Color(0xFF8E44AD)

    // The clip keeps both the gradient and any loaded image inside the circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    colors = when {
                        // isSaved is checked first, so a saved room that is also a group still
                        // gets the fixed gradient.
                        isSaved -> listOf(savedColor1, savedColor2)
                        // Groups lower the alpha of the two colours to 0.85 and 0.65, which lets
                        // what lies behind the avatar show through.
                        isGroup -> listOf(color1.copy(alpha = 0.85f), color2.copy(alpha = 0.65f))
                        else -> listOf(color1, color2)
                    }
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        when {
            // A loaded image takes priority over the saved and group icons. A null or blank URL
            // such as "  " falls through to the icons or the initial.
            !avatarUrl.isNullOrBlank() -> {
                // Crop scaling fills the whole circle, and crossfade fades the image in over the
                // gradient once it loads.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(resolveMediaUrl(avatarUrl, baseUrl))
                        .crossfade(true)
                        .build(),
                    contentDescription = fallbackTitle,
                    modifier = Modifier.size(size).clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            // The bookmark is always white and ignores iconTint, to match the fixed saved
            // gradient.
            isSaved -> {
                Icon(
                    Icons.Default.Bookmark,
                    fallbackTitle,
                    Modifier.size(size * 0.5f),
                    tint = Color.White
                )
            }
            // Both icons take half the avatar size, for example 20.dp in a 40.dp avatar.
            isGroup -> {
                Icon(
                    Icons.Default.Group,
                    fallbackTitle,
                    Modifier.size(size * 0.5f),
                    tint = iconTint
                )
            }
            else -> {
                // An empty title gives an empty string, which leaves only the gradient circle. A
                // title of "alice" shows "A".
                Text(
                    text = fallbackTitle.firstOrNull()?.toString()?.uppercase() ?: "",
                    color = contentColor,
                    fontSize = textSize,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
