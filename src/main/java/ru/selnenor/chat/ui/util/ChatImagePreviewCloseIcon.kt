/*
 * Draws the Material close cross tinted white, labelled with the localized chat close-action
 * string; it takes no parameters, so size and click handling come from the caller.
 */
package ru.selnenor.chat.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R

@Composable
internal fun ChatImagePreviewCloseIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.chat_action_close),
        tint = Color.White,
    )
}
