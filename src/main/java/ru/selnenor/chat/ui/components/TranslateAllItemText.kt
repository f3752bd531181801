package ru.selnenor.chat.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Label of the translate-all toggle: it offers to switch translation off while it is on, and on
 * otherwise.
 */
@Composable
internal fun TranslateAllItemText(translateAllActive: Boolean, colors: ChatUiColors) {
    Text(
        text = stringResource(if (translateAllActive) R.string.chat_menu_translate_off else R.string.chat_menu_translate_on),
        color = colors.textPrimary,
    )
}
