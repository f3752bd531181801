/*
 * Lays out the toolbar shown while messages are selected: a 52dp row with a clear-selection
 * button, a title with the selected count, then forward and delete buttons. Each button only
 * invokes its callback; the caller owns the selection and deletion state and passes it back in as
 * selectionCount and isDeletingMessages.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun ChatToolbarSelectionContent(
    selectionCount: Int,
    colors: ChatUiColors,
    isDeletingMessages: Boolean,
    onClearSelection: () -> Unit,
    onForwardMessages: () -> Unit,
    onDeleteMessages: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        IconButton(
            onClick = onClearSelection
        ) {
            ClearSelectionIcon(colors = colors)
        }
        // Weight 1f gives the title all leftover width, which pushes the two action buttons to the
        // row's end despite the Start arrangement.
        Text(
            modifier = Modifier.weight(1f),
            text = stringResource(
                R.string.chat_toolbar_selected_count,
                selectionCount
            ),
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        // Disabled when selectionCount is 0 or while isDeletingMessages is true, so nothing can be
        // forwarded mid-delete.
        IconButton(
            onClick = onForwardMessages,
            enabled = !isDeletingMessages && selectionCount > 0
        ) {
            ForwardIcon(colors = colors)
        }
        // Enablement depends on isDeletingMessages alone, so a second delete cannot start while
        // one runs.
        IconButton(
            onClick = onDeleteMessages,
            enabled = !isDeletingMessages
        ) {
            DeleteMessagesIcon(colors = colors)
        }
    }
}
