/*
 * Draws the toolbar's back control: a 48dp icon button that calls onBack when tapped, showing an
 * arrow tinted with the primary text colour and labelled from a string resource for screen
 * readers.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun ChatToolbarBackButton(
    onBack: () -> Unit,
    colors: ChatUiColors
) {
    IconButton(
        onClick = onBack,
        modifier = Modifier.size(48.dp)
    ) {
        // The 22dp icon sits inside the 48dp button, so the tap area is larger than the visible
        // arrow.
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.chat_action_back),
            tint = colors.textPrimary,
            modifier = Modifier.size(22.dp)
        )
    }
}
