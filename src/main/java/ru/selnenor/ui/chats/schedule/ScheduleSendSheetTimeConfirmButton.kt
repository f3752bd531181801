/*
 * Renders the final confirm button of the schedule flow. It turns the date saved by the date step
 * and the time picker's hour and minute into one millisecond value for onScheduled, then closes
 * the flow.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

// Combines the stored date with the picked time and reports the result
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScheduleSendSheetTimeConfirmButton(
    scheduleSendSheetTimePickerState: TimePickerState,
    onScheduled: (Long) -> Unit, onDismiss: () -> Unit, customDateMs: MutableState<Long?>, showCustomTime: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            val date = customDateMs.value!!
            onScheduled(combineDateAndTime(date, scheduleSendSheetTimePickerState.hour, scheduleSendSheetTimePickerState.minute))
            showCustomTime.value = false
            onDismiss()
        },
        content = {
            Text(
                color = Color.Black,
                text = stringResource(R.string.send)
            )
        }
    )
}
