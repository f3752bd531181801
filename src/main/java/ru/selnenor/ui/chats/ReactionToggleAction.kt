/*
 * Draws one emoji as a tappable chip with a primary tint when selected and a muted surface tint
 * when not. A tap adds the emoji to the shared selection list or removes it.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller supplies selected rather than having it read from selection, so the caller must work
 * it out from that same list. If selected is false while the emoji is already in the list, a tap
 * adds a second copy.
 */
@Composable
private fun ReactionToggle(
    emoji: String,
    selected: Boolean,
    selection: SnapshotStateList<String>,
) {
    Surface(
        tonalElevation = 0.dp,
        shape = MaterialTheme.shapes.small,
        color = if (selected) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
        },
        onClick = {
            if (selected) {
                // remove deletes only the first matching entry, so any extra copy stays in the
                // list.
                selection.remove(emoji)
            } else {
                selection.add(emoji)
            }
        },
    ) {
        Text(
            text = emoji,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
