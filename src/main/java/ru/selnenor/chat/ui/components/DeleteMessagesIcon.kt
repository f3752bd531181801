/*
 * Draws the outlined trash-can icon for deleting the selected messages, with a localized content
 * description.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/** Корзина — destructive, красим в `error`. */
@Composable
internal fun DeleteMessagesIcon(colors: ChatUiColors) {
    // Like the clear-selection arrow, it passes no size modifier and keeps Icon's default size.
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = stringResource(R.string.chat_toolbar_delete_messages),
        tint = colors.error,
    )
}
