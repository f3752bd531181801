package ru.selnenor.chat.ui.components

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Bottom sheet that composes a new checklist: a title and up to 30 items, starting with one empty
 * item. Create is enabled once the title and at least one item have text; [onCreate] receives the
 * trimmed title and the non-empty items. Dismissing the sheet drops what was typed.
 */
@Composable
fun ChecklistCreationSheet(
    colors: ChatUiColors,
    onCreate: (title: String, items: List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val title = remember { mutableStateOf("") }
    val items = remember { mutableStateListOf("") }
    val canCreate = title.value.isNotBlank() && items.any { it.isNotBlank() }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.textPrimary,
        unfocusedTextColor = colors.textPrimary,
        focusedBorderColor = colors.primary,
        unfocusedBorderColor = colors.textHint.copy(alpha = 0.5f),
        cursorColor = colors.primary,
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.dialogBg,
    ) {
        ChecklistCreationSheetContent(
            colors = colors,
            fieldColors = fieldColors,
            items = items,
            canCreate = canCreate,
            onCreate = onCreate,
            title = title,
        ).Content()
    }
}
