/*
 * Mirrors the date section for the time step: it wraps the time confirm button in the caller's
 * composition locals and forwards the picker state, callbacks and shared state unchanged.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue

// region Time picker
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScheduleSendSheetTimeSection(
    localeProviders: Array<ProvidedValue<*>>,
    scheduleSendSheetTimePickerState: TimePickerState,
    onScheduled: (Long) -> Unit, onDismiss: () -> Unit, customDateMs: MutableState<Long?>, showCustomTime: MutableState<Boolean>
) {
    // Spreading the array lets the caller supply any number of provided values, because
    // CompositionLocalProvider accepts them as a vararg.
    CompositionLocalProvider(*localeProviders) {
        ScheduleSendSheetTimeConfirmButton(
            scheduleSendSheetTimePickerState,
            onScheduled, onDismiss, customDateMs, showCustomTime
        )
    }
}
// endregion
