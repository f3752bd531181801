/*
 * Draws a full-width rounded banner with a Wi-Fi-off icon and a no-connection message, both in the
 * theme's error color. It holds no state and reads no connectivity itself, so the caller decides
 * when it appears. Its look is set only by the colors passed in and the caller's modifier.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
fun ChatOfflineBanner(
    colors: ChatUiColors,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied before the full width and outer padding. The fill is the
    // error color at 15% alpha, so the same hue shows as a faint background behind the
    // full-strength icon and text.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = colors.error.copy(alpha = 0.15f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // With a null content description the icon is decorative for accessibility, and the
            // text next to it carries the meaning.
            Icon(
                imageVector = Icons.Default.WifiOff,
                contentDescription = null,
                modifier = Modifier.width(16.dp),
                tint = colors.error
            )
            // This keeps a fixed 8dp gap between the icon and the message.
            Spacer(modifier = Modifier.width(8.dp))
            // The message comes from a string resource, so it follows the app's localized
            // resources.
            Text(
                text = stringResource(R.string.chat_no_connection),
                color = colors.error,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
