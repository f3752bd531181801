/*
 * Draws the arrow that closes search, the same glyph as ClearSelectionIcon but with its own
 * content description and an explicit size.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun SearchCloseIcon(colors: ChatUiColors) {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = stringResource(R.string.chat_search_close),
        modifier = Modifier.size(22.dp),
        tint = colors.textPrimary,
    )
}
