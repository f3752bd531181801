/*
 * Renders the date step's confirm button, which hands control from date selection to time
 * selection through MutableState values owned by the caller. The millis it stores in customDateMs
 * is the value the time confirm button later reads before it reports a schedule.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

// Stores the picked date and moves on to the time picker
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScheduleSendSheetDateConfirmButton(
    scheduleSendSheetDatePickerState: DatePickerState,
    customDateMs: MutableState<Long?>,
    showCustomDate: MutableState<Boolean>,
    showCustomTime: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            scheduleSendSheetDatePickerState.selectedDateMillis?.let { ms ->
                customDateMs.value = ms
                // The date flag is cleared before the time flag is set, so the two steps are never
                // both marked as shown.
                showCustomDate.value = false
                showCustomTime.value = true
            }
        },
        content = {
            Text(
                color = Color.Black,
                text = stringResource(R.string.next)
            )
        }
    )
}
