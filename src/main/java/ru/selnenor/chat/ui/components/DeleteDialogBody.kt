/*
 * Renders the body of the delete dialog: a checkbox row bound to the caller's deleteForAllChecked
 * state when deleting for others is allowed, otherwise a read-only note. The caller owns that
 * state, and the row click and the checkbox both write to it, so they always show the same value.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Тело диалога удаления: Column со строкой-флажком («Удалить также у собеседника / у всех»)
 * либо пояснением о чужих сообщениях / удалении только у себя.
 * Исходная верстка была в `ChatRoomDialogs.kt` (строка 298).
 */
@Composable
internal fun DeleteDialogBody(
    canDeleteForAll: Boolean,
    deleteForAllChecked: MutableState<Boolean>,
    containsForeignMessages: Boolean,
    colors: ChatUiColors,
    roomType: String,
    otherMemberName: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // canDeleteForAll picks the branch. containsForeignMessages matters only when
        // canDeleteForAll is false, and roomType and otherMemberName only when it is true.
        if (canDeleteForAll) {
            // Нажатие на всю строку переключает флажок.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(deleteForAllChecked) {
                            { deleteForAllChecked.value = !deleteForAllChecked.value }
                        },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox stores the value it is given instead of toggling, and its handler
                // is remembered per state object like the row's, so it is rebuilt only when a
                // different state is passed.
                Checkbox(
                    checked = deleteForAllChecked.value,
                    onCheckedChange = remember(deleteForAllChecked) {
                        { checked: Boolean -> deleteForAllChecked.value = checked }
                    },
                )
                Text(
                    text = if (roomType == "private") {
                        stringResource(R.string.chat_also_delete_for_named, otherMemberName)
                    } else {
                        stringResource(R.string.chat_also_delete_for_all)
                    },
                    color = colors.textPrimary,
                )
            }
        } else {
            // This note uses the secondary text color, which sets it apart from the selectable
            // option above.
            Text(
                text = if (containsForeignMessages) {
                    stringResource(R.string.chat_delete_foreign_note)
                } else {
                    stringResource(R.string.chat_delete_only_you_note)
                },
                color = colors.textSecondary,
            )
        }
    }
}
