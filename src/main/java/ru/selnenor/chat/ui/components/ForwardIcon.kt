/*
 * Draws the forward action with the send-arrow glyph, a forward label from resources and the
 * primary text tint.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun ForwardIcon(colors: ChatUiColors) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = stringResource(R.string.chat_action_forward),
        tint = colors.textPrimary,
    )
}
