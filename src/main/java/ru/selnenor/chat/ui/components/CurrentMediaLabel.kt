/*
 * Shows a small label from the chat_current_media string resource, padded 10dp sideways and 5dp
 * vertically, tinted with the passed gradientStart color, and holding no state of its own.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
fun CurrentMediaLabel(colors: ChatUiColors) {
    Text(
        text = stringResource(R.string.chat_current_media),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = colors.gradientStart,
        style = MaterialTheme.typography.labelSmall,
    )
}
