/*
 * Mirrors SearchNextIcon for the previous match: an up arrow that fades when canPrev is false.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun SearchPrevIcon(canPrev: Boolean, colors: ChatUiColors) {
    Icon(
        imageVector = Icons.Default.KeyboardArrowUp,
        contentDescription = stringResource(R.string.chat_search_prev),
        modifier = Modifier.size(24.dp),
        tint = if (canPrev) colors.textPrimary else colors.textSecondary.copy(alpha = 0.4f),
    )
}
