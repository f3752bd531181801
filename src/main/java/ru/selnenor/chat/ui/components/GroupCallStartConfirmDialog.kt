package ru.selnenor.chat.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Asks before a group call rings many people at once; the text names how many will be called.
 * Back, a tap outside and Cancel all go to [onDismiss].
 */
@Composable
fun GroupCallStartConfirmDialog(
    ringableCount: Int,
    colors: ChatUiColors,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read in the caller's composition and provided again in every slot, which the dialog
    // composes in its own window.
    val localeProviders = localePopupProviders()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CompositionLocalProvider(*localeProviders) {
                TextButton(onClick = onConfirm) {
                    Text(stringResource(R.string.chat_group_call_confirm_start), color = colors.primary)
                }
            }
        },
        dismissButton = {
            CompositionLocalProvider(*localeProviders) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.dialog_action_cancel), color = colors.textSecondary)
                }
            }
        },
        title = {
            CompositionLocalProvider(*localeProviders) {
                Text(stringResource(R.string.chat_group_call_confirm_title), color = colors.textPrimary)
            }
        },
        text = {
            CompositionLocalProvider(*localeProviders) {
                Text(
                    pluralStringResource(R.plurals.chat_group_call_confirm_text, ringableCount, ringableCount),
                    color = colors.textSecondary,
                )
            }
        },
        containerColor = colors.dialogBg,
    )
}
