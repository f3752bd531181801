/*
 * Draws one toggleable emoji cell for a lazy grid. The cell reads the emoji at its index, checks
 * whether the shared snapshot selection list holds it, and picks a highlighted or plain
 * background. A click adds or removes that emoji, and because this cell read the snapshot list,
 * the change recomposes it with the flipped tint.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.ui.theme.ChatUiColors

/** One emoji cell in the whitelist grid. */
class ReactionsWhitelistItem(
    private val items: List<String>,
    private val selection: SnapshotStateList<String>,
    private val colors: ChatUiColors
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val emoji = items[index]
        // This is a linear scan. A click adds only when the emoji is absent, so this cell never
        // puts a duplicate into the list.
        val selected = selection.contains(emoji)
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (selected) {
                        // Selected cells get a faint primary tint, and unselected ones a mostly
                        // opaque surface.
                        colors.primary.copy(alpha = 0.25f)
                    } else {
                        colors.surface.copy(alpha = 0.8f)
                    }
                )
                .clickable(
                    onClick = remember(selected, selection, emoji) {
                        {
                            // Toggle the emoji in the whitelist selection
                            if (selected) selection.remove(emoji) else selection.add(emoji)
                        }
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(text = emoji, fontSize = 22.sp)
        }
    }
}
