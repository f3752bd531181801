/*
 * Cancel button for the custom date step: a click only clears showCustomDate and leaves
 * customDateMs and the time flag untouched.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ScheduleSendSheetCloseDateButton(
    showCustomDate: MutableState<Boolean>
) {
    TextButton(
        onClick = { showCustomDate.value = false },
        content = { Text("Отмена") }
    )
}
