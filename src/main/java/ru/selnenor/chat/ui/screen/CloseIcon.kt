/*
 * Draws a close (X) icon tinted with the picker's primary text color. Its accessibility label is
 * the localized close-action string, so screen readers announce it in the device language.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ForwardPickerColors

@Composable
internal fun CloseIcon(colors: ForwardPickerColors) {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(id = R.string.chat_action_close),
        tint = colors.textPrimary,
    )
}
