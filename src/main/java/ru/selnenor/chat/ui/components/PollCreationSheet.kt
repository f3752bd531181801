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
 * Bottom sheet that composes a new poll: a question, up to 10 options (two empty ones to start)
 * and the multiple-answers switch. Create is enabled once the question and at least two options
 * have text. Dismissing the sheet drops what was typed.
 */
@Composable
fun PollCreationSheet(
    colors: ChatUiColors,
    onCreate: (question: String, options: List<String>, allowsMultiple: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val question = remember { mutableStateOf("") }
    val allowsMultiple = remember { mutableStateOf(false) }
    val options = remember { mutableStateListOf("", "") }
    val canCreate = question.value.isNotBlank() && options.count { it.isNotBlank() } >= 2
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
        PollCreationSheetLambda(
            colors = colors,
            fieldColors = fieldColors,
            options = options,
            canCreate = canCreate,
            onCreate = onCreate,
            questionState = question,
            allowsMultipleState = allowsMultiple,
        )
    }
}
