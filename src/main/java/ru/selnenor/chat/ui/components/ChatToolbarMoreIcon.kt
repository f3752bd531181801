/*
 * Draws the vertical three-dot icon, tinted with the primary text colour and carrying a localized
 * description.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Toolbar glyph of the button that opens the overflow menu.
 */
@Composable
internal fun ChatToolbarMoreIcon(colors: ChatUiColors) {
    // The icon has no click handling of its own; the enclosing button handles taps, and this glyph
    // only supplies what is drawn and what is read aloud.
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = stringResource(R.string.chat_action_more),
        tint = colors.textPrimary,
    )
}
