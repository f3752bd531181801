/*
 * Cancel button for the custom time step: a click only clears showCustomTime, so customDateMs
 * keeps the date already picked.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ScheduleSendSheetCloseTimeButton(
    showCustomTime: MutableState<Boolean>
) {
    TextButton(
        onClick = { showCustomTime.value = false },
        content = { Text("Отмена") }
    )
}
