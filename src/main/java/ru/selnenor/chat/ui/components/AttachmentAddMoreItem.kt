/*
 * Draws an 80 dp square tile with a rounded, faint primary-colour border and a centred plus icon,
 * and calls onAddMore when it is tapped. All of its state comes through the constructor, so a new
 * instance is needed when isSending or the colours change. It is meant to sit as one item in a
 * lazy row of chosen attachments.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/** Плитка «Добавить ещё» в ряду выбранных вложений. */
internal class AttachmentAddMoreItem(
    private val colors: ChatUiColors,
    private val isSending: Boolean,
    private val onAddMore: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // clip comes before clickable so the press ripple stays inside the 12 dp rounded corners.
        // clickable is off while isSending is true, so the tile stays visible but ignores taps.
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, colors.primary.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                .clickable(enabled = !isSending, onClick = onAddMore),
            contentAlignment = Alignment.Center,
        ) {
            // The content description comes from a string resource so screen readers can announce
            // the action. The tint is the border colour at full opacity instead of 0.4.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = stringResource(R.string.chat_composer_add_more),
                modifier = Modifier.size(28.dp),
                tint = colors.primary,
            )
        }
    }
}
