/*
 * Draws a close icon in the hint colour, with a localized description that screen readers announce
 * for the remove action.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/** Remove glyph beside a checklist item row in the creation sheet. */
@Composable
internal fun ChecklistCreationSheetRemoveIcon(colors: ChatUiColors) {
    // The hint tint keeps the glyph quieter than the item text beside it, while the description
    // still lets accessibility services name it.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.chat_checklist_remove_item),
        tint = colors.textHint,
    )
}
