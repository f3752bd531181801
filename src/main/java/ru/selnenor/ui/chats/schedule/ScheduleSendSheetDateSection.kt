/*
 * Wraps the date confirm button in the caller's composition locals, so the button, including its
 * stringResource label, is composed under those provided values. The picker state and the flags
 * pass straight through unchanged.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue

// region Date picker
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScheduleSendSheetDateSection(
    localeProviders: Array<ProvidedValue<*>>,
    scheduleSendSheetDatePickerState: DatePickerState,
    customDateMs: MutableState<Long?>,
    showCustomDate: MutableState<Boolean>,
    showCustomTime: MutableState<Boolean>
) {
    // The spread is needed because CompositionLocalProvider takes its provided values as a vararg;
    // an empty array provides nothing.
    CompositionLocalProvider(*localeProviders) {
        ScheduleSendSheetDateConfirmButton(
            scheduleSendSheetDatePickerState,
            customDateMs,
            showCustomDate,
            showCustomTime
        )
    }
}
// endregion
