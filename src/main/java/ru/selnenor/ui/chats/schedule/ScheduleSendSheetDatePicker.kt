/*
 * Shows a Material 3 date picker bound to the caller's state, and the date confirm button reads
 * selectedDateMillis from that state.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScheduleSendSheetDatePicker(
    scheduleSendSheetDatePickerState: DatePickerState
) {
    DatePicker(state = scheduleSendSheetDatePickerState)
}
