/*
 * Draws the close icon for the attachment picker in the primary text colour. It has no size or
 * modifier of its own, so its size and tap handling come from whatever wraps it.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/** Иконка закрытия выбора вложений. */
internal class AttachmentCloseIcon(
    private val colors: ChatUiColors,
) {
    @Composable
    operator fun invoke() {
        // Screen readers announce this icon with the general cancel action string.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.chat_action_cancel),
            tint = colors.textPrimary,
        )
    }
}
