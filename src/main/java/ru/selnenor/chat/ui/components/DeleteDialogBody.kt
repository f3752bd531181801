package ru.selnenor.chat.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Тело диалога удаления: Column со строкой-флажком («Удалить также у собеседника / у всех»)
 * либо пояснением о чужих сообщениях / удалении только у себя.
 * Исходная верстка была в `ChatRoomDialogs.kt` (строка 298).
 */
internal class DeleteDialogBody(
    private val canDeleteForAll: Boolean,
    private val deleteForAllChecked: MutableState<Boolean>,
    private val containsForeignMessages: Boolean,
    private val colors: ChatUiColors,
    private val roomType: String,
    private val otherMemberName: String,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(composer, "C298@11449L1472:ChatRoomDialogs.kt#8h7ido")
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(2118465229, changed, -1, "ru.selnenor.chat.ui.components.ChatDeleteSelectedMessagesDialog.<anonymous>.<anonymous> (ChatRoomDialogs.kt:298)")
        }
        // Fields are copied into locals so that the nested content lambdas capture these values
        // rather than the instance.
        val canDeleteForAll = canDeleteForAll
        val deleteForAllChecked = deleteForAllChecked
        val containsForeignMessages = containsForeignMessages
        val colors = colors
        val roomType = roomType
        val otherMemberName = otherMemberName
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
        ) {
            // Without the delete-for-all option, the checkbox state is neither shown nor changed
            // here, and only an explanatory note is displayed.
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
                    // The row click toggles the value and the checkbox sets the value it is given.
                    // Both write the same state, so they stay in sync. The remembered handlers are
                    // rebuilt only when a different state object is passed in.
                    Checkbox(
                        checked = deleteForAllChecked.value,
                        onCheckedChange = remember(deleteForAllChecked) {
                            { checked: Boolean -> deleteForAllChecked.value = checked }
                        },
                    )
                    // Only a room type equal to "private" names the other member. Any other room
                    // type gets the generic all-members text.
                    androidx.compose.material3.Text(
                        text = if (roomType == "private") {
                            androidx.compose.ui.res.stringResource(R.string.chat_also_delete_for_named, otherMemberName)
                        } else {
                            androidx.compose.ui.res.stringResource(R.string.chat_also_delete_for_all)
                        },
                        color = colors.textPrimary,
                    )
                }
            } else {
                // Foreign messages take priority for the note. Otherwise the only-you note is
                // shown.
                androidx.compose.material3.Text(
                    text = if (containsForeignMessages) {
                        androidx.compose.ui.res.stringResource(R.string.chat_delete_foreign_note)
                    } else {
                        androidx.compose.ui.res.stringResource(R.string.chat_delete_only_you_note)
                    },
                    color = colors.textSecondary,
                )
            }
        }
        // This ends the trace event opened above. Both calls are guarded by the same check, so
        // they always pair up.
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
