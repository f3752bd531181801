/*
 * Draws the back-arrow glyph for the selection toolbar, tinted with the theme's primary text
 * colour and labelled from a string resource so screen readers announce it.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/** Стрелка «назад» для сброса выделения — `R.string.chat_toolbar_clear_selection`. */
@Composable
internal fun ClearSelectionIcon(colors: ChatUiColors) {
    // No size modifier is passed, so Icon keeps its default size, unlike the search close arrow,
    // which is fixed at 22.dp.
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = stringResource(R.string.chat_toolbar_clear_selection),
        tint = colors.textPrimary,
    )
}
