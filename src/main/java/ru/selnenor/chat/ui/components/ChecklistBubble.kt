/*
 * Renders a checklist chat message as a caption, the checklist title, one tappable row per item
 * and a footer with progress and the message timestamp. ChatChecklistContent walks the items, asks
 * attributionLabel for each row's "checked by" line, and hands ChecklistItemRow a click handler
 * that reports the wanted new state through onToggle. Nothing here changes the item, so a row only
 * redraws as toggled once the caller supplies an updated checklist. ChecklistItemRow shows a
 * checked item as a filled box with a check mark and struck-through text, and an unchecked one as
 * an outlined box.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.core.model.Checklist
import ru.selnenor.chat.core.model.ChecklistItem
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
fun ChatChecklistContent(
    checklist: Checklist,
    isOwn: Boolean,
    currentUserId: String,
    colors: ChatUiColors,
    createdAt: String,
    status: String,
    onToggle: (itemId: String, checked: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label is read here because stringResource must be called from a composable, while
    // attributionLabel is a plain function that receives the text.
    val youLabel = stringResource(R.string.chat_checklist_you)
    // The bubble fills the width it is given but asks for at least 220dp.
    Column(
        modifier = modifier.widthIn(min = 220.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.chat_attach_checklist),
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            text = checklist.title,
            color = colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        // With no items, no rows are drawn and the progress footer follows the title directly.
        checklist.itemsOrEmpty.forEach { item ->
            ChecklistItemRow(
                text = item.text,
                checked = item.checked,
                attribution = attributionLabel(item, currentUserId, youLabel),
                colors = colors,
                onClick = { onToggle(item.id, !item.checked) },
            )
            // This gap follows every row, including the last one. Together with the spacer below,
            // that leaves 8dp above the footer.
            Spacer(Modifier.height(4.dp))
        }
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Checked count comes first and total second in the format arguments, so 2 of 5 done
            // passes (2, 5).
            Text(
                text = stringResource(
                    R.string.chat_checklist_progress,
                    checklist.checkedCount,
                    checklist.totalCount,
                ),
                modifier = Modifier.weight(1f),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            // The progress text has weight 1f, which pushes the timestamp to the right edge of the
            // row.
            ChatMessageTimestamp(
                createdAt = createdAt,
                isOutgoing = isOwn,
                status = status,
                colors = colors,
            )
        }
    }
}

@Composable
private fun ChecklistItemRow(
    text: String,
    checked: Boolean,
    attribution: String?,
    colors: ChatUiColors,
    onClick: () -> Unit,
) {
    // Clipping comes before clickable so the press ripple keeps the rounded corners. Padding comes
    // after it, so the vertical padding is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The background or border is applied after the 5dp clip. The border is given the same
        // shape so its outline follows the rounded corners.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(5.dp))
                .then(
                    if (checked) {
                        Modifier.background(colors.accent)
                    } else {
                        Modifier.border(1.5.dp, colors.textHint, RoundedCornerShape(5.dp))
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark is tinted with the surface colour so it stands out against the accent
            // fill.
            if (checked) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.surface,
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = text,
                color = if (checked) colors.textSecondary else colors.textPrimary,
                textDecoration = if (checked) TextDecoration.LineThrough else null,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null attribution leaves out the second line entirely. That happens for unchecked
            // items and for checked items with no known checker.
            if (attribution != null) {
                Text(
                    text = attribution,
                    color = colors.accent,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// Who checked the item: the "you" label for the current user, otherwise the checker's name if known.
private fun attributionLabel(
    item: ChecklistItem,
    currentUserId: String,
    youLabel: String,
): String? {
    if (!item.checked) return null
    // The comparison matches only when checkedById equals the current user's id. Then the "you"
    // label wins over any stored name.
    if (item.checkedById != null && item.checkedById == currentUserId) return youLabel
    // For a checked item with a blank name, such as " ", the result is null, so the row shows no
    // attribution line.
    return item.checkedByName?.takeIf { it.isNotBlank() }
}
