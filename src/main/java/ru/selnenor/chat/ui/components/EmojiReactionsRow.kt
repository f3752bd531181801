/*
 * Shows a horizontally scrolling row of emoji buttons, spaced 6dp apart and vertically centered,
 * and reports which emoji string was tapped through onEmojiSelected.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
internal fun EmojiReactionsRow(
    emojis: List<String>,
    colors: ChatUiColors,
    onEmojiSelected: (String) -> Unit,
) {
    LazyRow(
        modifier = Modifier.padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each list entry gets its own button that passes that entry's string, so duplicates in
        // the list produce separate buttons.
        items(emojis) { emoji ->
            EmojiButton(emoji, colors) { onEmojiSelected(emoji) }
        }
    }
}
