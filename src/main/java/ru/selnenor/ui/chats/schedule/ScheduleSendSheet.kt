/*
 * Builds the scheduled-send UI: a bottom sheet of quick send times plus a custom date-then-time
 * flow, a dialog to reschedule an existing message, and a dialog to edit its text. Each quick row
 * computes an epoch-millis value when composed, shows it through subtitleFor and hands that same
 * value to onScheduled when tapped. The custom path chains three state flags: the date dialog
 * stores a picker day, the time dialog opens, and combineDateAndTime joins both into local
 * epoch-millis. RescheduleDialog follows the same date-then-time order. The date pickers hold a
 * day as a UTC calendar date, so initial values get the local zone offset added, and
 * combineDateAndTime reads the date fields back in UTC.
 */
package ru.selnenor.ui.chats.schedule

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.ConfigurationCompat
import ru.selnenor.R
import ru.selnenor.chat.ui.util.localePopupProviders
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.ranges.coerceAtMost

/**
 * Sheet выбора времени отложенной отправки.
 *
 * @param onScheduled колбэк «отправить отложенно». Получает epoch-millis
 *        выбранного времени (или рассчитанного quick-action).
 * @param onDismiss закрыть sheet без отправки.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleSendSheet(
    onScheduled: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // The context is passed to subtitleFor, which takes string resources and the locale from it.
    val context = LocalContext.current
    // Sheet и диалоги рисуются в отдельном окне, поэтому локаль приложения
    // передаём в них явно через providers.
    val localeProviders = localePopupProviders()
    // Skipping the half-expanded state opens the sheet fully, so all shortcut rows are
    // visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // These three flags drive the custom flow: the custom row sets showCustomDate, the date OK
    // button fills pickedDate and swaps to showTime, and the time dialog needs both showTime and a
    // non-null pickedDate.
    var showCustomDate by remember { mutableStateOf(false) }
    var pickedDate by remember { mutableStateOf<Long?>(null) }
    var showTime by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        CompositionLocalProvider(*localeProviders) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
            ) {
                Text(
                    text = stringResource(R.string.schedule_send_title),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Computed at composition, so the subtitle and the value sent on tap are the same
                // number, not a fresh now-plus-five-minutes taken at click time.
                val soon = in5Minutes()
                ShortcutRow(
                    title = stringResource(R.string.schedule_in_5_minutes),
                    subtitle = subtitleFor(context, soon),
                    onClick = {
                        onScheduled(soon)
                        onDismiss()
                    },
                )
                // Example: at 14:30 local this is today at 18:00; at 18:30 it is still today's
                // 18:00, now in the past, which the check below filters out.
                val evening = atHourToday(18)
                // From 18:00 on, today's evening has passed and the row is not offered.
                if (evening > System.currentTimeMillis()) {
                    ShortcutRow(
                        title = stringResource(R.string.schedule_today_evening),
                        subtitle = subtitleFor(context, evening),
                        onClick = {
                            onScheduled(evening)
                            onDismiss()
                        },
                    )
                }
                // Example: at 23:50 on the 10th this gives the 11th at 09:00, and subtitleFor
                // labels it as tomorrow.
                val morning = atHourTomorrow(9)
                ShortcutRow(
                    title = stringResource(R.string.schedule_tomorrow_morning),
                    subtitle = subtitleFor(context, morning),
                    onClick = {
                        onScheduled(morning)
                        onDismiss()
                    },
                )
                // Seven fixed 24-hour spans are added to now, keeping the current time of day;
                // across a daylight-saving change the local clock time can differ by an hour. It
                // is never today or tomorrow, so its subtitle uses the full date format.
                val nextWeek = inDays(7)
                ShortcutRow(
                    title = stringResource(R.string.schedule_next_week),
                    subtitle = subtitleFor(context, nextWeek),
                    onClick = {
                        onScheduled(nextWeek)
                        onDismiss()
                    },
                )
                // Unlike the other rows, this one neither schedules nor closes the sheet; it only
                // opens the date dialog above it.
                ShortcutRow(
                    title = stringResource(R.string.schedule_custom),
                    subtitle = stringResource(R.string.schedule_custom_hint),
                    onClick = { showCustomDate = true },
                )
            }
        }
    }

    if (showCustomDate) {
        // State is remembered inside the if, so it is created anew each time the dialog opens and
        // starts again at today. The picker reads its millis as a UTC day, so it gets the local
        // wall-clock time of now, whose UTC day is today's local date.
        val now = System.currentTimeMillis()
        // Example in UTC-5: at 21:00 local on the 10th the instant is 02:00 UTC on the 11th;
        // adding the -5h offset gives 21:00 UTC on the 10th, so the picker marks the 10th. Without
        // the offset it would mark the 11th.
        val state = rememberDatePickerState(initialSelectedDateMillis = now + TimeZone.getDefault().getOffset(now))
        DatePickerDialog(
            onDismissRequest = { showCustomDate = false },
            confirmButton = {
                CompositionLocalProvider(*localeProviders) {
                    // selectedDateMillis can be null if the user cleared the selection; pickedDate
                    // then stays null and the time dialog below is not shown, even though showTime
                    // is set.
                    TextButton(
                        onClick = {
                            pickedDate = state.selectedDateMillis
                            showCustomDate = false
                            showTime = true
                        },
                    ) {
                        Text(stringResource(android.R.string.ok))
                    }
                }
            },
            dismissButton = {
                localeProviders.let { providers ->
                    androidx.compose.runtime.CompositionLocalProvider(*providers) {
                        // Cancelling only hides the date dialog; the sheet stays open and no value
                        // is sent.
                        TextButton(onClick = { showCustomDate = false }) {
                            Text(stringResource(android.R.string.cancel))
                        }
                    }
                }
            },
        ) {
            localeProviders.let { providers ->
                androidx.compose.runtime.CompositionLocalProvider(*providers) {
                    // Only the date is taken from this picker; the time comes from the next
                    // dialog.
                    DatePicker(state = state)
                }
            }
        }
    }

    // Вторая ступень для custom-date: после того как DatePicker отпустил дату,
    // спрашиваем время.
    if (showTime && pickedDate != null) {
        // Стартовое время — текущий час и минуты плюс 5 (не больше 59).
        val initialTime = Calendar.getInstance()
        // Created inside the if, so each opening starts again from the current time. The minute is
        // clamped, not carried: at 14:57 the start is 14:59, not 15:02, and the hour is not
        // advanced.
        val state = rememberTimePickerState(
            initialHour = initialTime.get(Calendar.HOUR_OF_DAY),
            initialMinute = (initialTime.get(Calendar.MINUTE) + 5).coerceAtMost(59),
            is24Hour = true,
        )
        // Dismissing here hides only the time dialog and returns to the sheet; pickedDate keeps
        // its old value until the next date confirmation overwrites it.
        AlertDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                CompositionLocalProvider(*localeProviders) {
                    TextButton(
                        onClick = {
                            val date = pickedDate
                            if (date != null) {
                                // pickedDate is a delegated state property, so it is copied to a
                                // local to get a smart cast. Scheduling is followed by onDismiss,
                                // in the same order as the quick rows.
                                onScheduled(combineDateAndTime(date, state.hour, state.minute))
                            }
                            showTime = false
                            onDismiss()
                        },
                    ) {
                        Text(stringResource(android.R.string.ok))
                    }
                }
            },
            dismissButton = {
                localeProviders.let { providers ->
                    androidx.compose.runtime.CompositionLocalProvider(*providers) {
                        // Cancel returns to the sheet, not to the date dialog.
                        TextButton(onClick = { showTime = false }) {
                            Text(stringResource(android.R.string.cancel))
                        }
                    }
                }
            },
            title = {
                CompositionLocalProvider(*localeProviders) {
                    Text(stringResource(R.string.schedule_pick_time))
                }
            },
            text = {
                localeProviders.let { providers ->
                    androidx.compose.runtime.CompositionLocalProvider(*providers) {
                        // The same state object is shared with the caller, so the hour and minute
                        // read on OK are whatever this picker last held.
                        SwitchableTimePicker(state = state)
                    }
                }
            },
        )
    }
}

/**
 * Обёртка над Material3 `TimePicker`/`TimeInput` с переключателем типа пикера.
 * По умолчанию — keyboard (TimeInput); кнопка справа переключает на циферблат
 * (TimePicker) и обратно.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwitchableTimePicker(state: TimePickerState) {
    // Remembered inside the dialog content, so it resets to keyboard mode each time the dialog is
    // opened again.
    var keyboardMode by remember { mutableStateOf(true) } // true = TimeInput
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Both modes render the same TimePickerState, so switching keeps the entered hour and
            // minute.
            IconButton(onClick = { keyboardMode = !keyboardMode }) {
                Icon(
                    imageVector = if (keyboardMode) {
                        // The icon shows the mode that a tap switches to: a clock while typing, a
                        // keyboard while on the dial.
                        Icons.Outlined.AccessTime
                    } else {
                        Icons.Filled.Keyboard
                    },
                    contentDescription = if (keyboardMode) {
                        stringResource(R.string.schedule_switch_to_clock)
                    } else {
                        stringResource(R.string.schedule_switch_to_keyboard)
                    },
                )
            }
        }
        if (keyboardMode) {
            // Only one of the two inputs is composed at a time; the other is rebuilt from the
            // shared state when switched back.
            TimeInput(state = state)
        } else {
            TimePicker(state = state)
        }
    }
}

// ============================================================================
//  RescheduleDialog — пикер даты+времени для перепланирования
// ============================================================================

/**
 * Диалог перепланирования существующего scheduled-message. Показывает
 * DatePicker, затем выбор времени; юзер жмёт confirm → вызывается
 * [onConfirm] с новым epoch-millis (full datetime).
 *
 * Pre-fill: [initialMillis] — текущая запланированная дата/время.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RescheduleDialog(
    initialMillis: Long,
    onConfirm: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog runs two stages on its own flags, and every dismiss or cancel goes straight to
    // onDismiss, so the caller must remove this dialog from composition to close it.
    val localeProviders = localePopupProviders()
    // Стадия 1: date picker. Если юзер подтвердил — переводим в стадию 2: time.
    // Held as the picker holds dates, a UTC day: the local wall-clock time of initialMillis, whose
    // UTC day is its local date.
    var pickedDateMs by remember { mutableStateOf(initialMillis + TimeZone.getDefault().getOffset(initialMillis)) }
    var showDate by remember { mutableStateOf(true) }
    var showTime by remember { mutableStateOf(false) }

    if (showDate) {
        // The picker starts from pickedDateMs, which only changes when OK is pressed.
        val state = rememberDatePickerState(initialSelectedDateMillis = pickedDateMs)
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                    TextButton(
                        onClick = {
                            state.selectedDateMillis?.let { pickedDateMs = it }
                            showDate = false
                            showTime = true
                        },
                    ) {
                        Text(stringResource(android.R.string.ok))
                    }
                }
            },
            dismissButton = {
                androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                    // Cancel ends the whole reschedule, not just this stage.
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(android.R.string.cancel))
                    }
                }
            },
        ) {
            androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                // The chosen day is carried in pickedDateMs as the picker's UTC-day millis and
                // read back in UTC by combineDateAndTime.
                DatePicker(state = state)
            }
        }
    }

    if (showTime) {
        // Pre-fill из текущей запланированной даты. Так пользователь не сбрасывает
        // час/минуты при каждом reschedule.
        val initialTime = Calendar.getInstance().apply { timeInMillis = initialMillis }
        val timeState = rememberTimePickerState(
            initialHour = initialTime.get(Calendar.HOUR_OF_DAY),
            initialMinute = initialTime.get(Calendar.MINUTE),
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                    TextButton(
                        onClick = {
                            onConfirm(combineDateAndTime(pickedDateMs, timeState.hour, timeState.minute))
                        },
                    ) {
                        Text(stringResource(android.R.string.ok))
                    }
                }
            },
            dismissButton = {
                androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(android.R.string.cancel))
                    }
                }
            },
            title = {
                androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                    Text(stringResource(R.string.schedule_pick_time))
                }
            },
            text = {
                androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                    // Тот же компонент, что в ScheduleSendSheet (clock/keyboard switcher).
                    SwitchableTimePicker(state = timeState)
                }
            },
        )
    }
}

// ============================================================================
//  EditScheduledContentDialog — inline-edit текста запланированного сообщения
// ============================================================================

/**
 * Простой [AlertDialog] с [OutlinedTextField] для редактирования контента
 * scheduled-message. Применяет [onConfirm] с новым текстом.
 *
 * [currentContent] — текущий текст сообщения, начальное значение поля.
 */
@Composable
fun EditScheduledContentDialog(
    currentContent: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val localeProviders = localePopupProviders()
    // Remembered without a key, so if currentContent changes while the dialog is shown, the field
    // keeps the user's edits.
    var text by remember { mutableStateOf(currentContent) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                // The text is passed as typed, including an empty or blank string; nothing is
                // trimmed or checked here.
                TextButton(onClick = { onConfirm(text) }) {
                    Text(stringResource(android.R.string.ok))
                }
            }
        },
        dismissButton = {
            androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(android.R.string.cancel))
                }
            }
        },
        title = {
            androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                Text(stringResource(R.string.schedule_edit_title))
            }
        },
        text = {
            androidx.compose.runtime.CompositionLocalProvider(*localeProviders) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

@Composable
private fun ShortcutRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // The whole row is the click target; the weighted column lets the title and subtitle take the
    // full width.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = subtitle,
                    fontSize = 13.sp,
                    color = Color.Gray,
                )
            }
        }
    }
}

/** Текущее время + 5 минут. */
private fun in5Minutes(): Long = System.currentTimeMillis() + 5 * 60_000L

/**
 * 24L makes the product Long before it is multiplied, so large n does not overflow Int.
 */
private fun inDays(n: Int): Long =
    System.currentTimeMillis() + n * 24L * 60L * 60L * 1000L

/** Указанный час (минуты/секунды обнулены) на сегодняшний день. */
private fun atHourToday(hour: Int): Long {
    // Uses the default zone. The date is not moved, so for an hour already past the result is
    // earlier than now.
    val cal = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    return cal.timeInMillis
}

private fun atHourTomorrow(hour: Int): Long {
    val cal = Calendar.getInstance().apply {
        // The day is added before the hour is set; on 31 Dec, add rolls the date over to 1 Jan of
        // the next year.
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // Example: at 10:15 on 31 Dec with hour 9 this gives 1 Jan 09:00 of the next year.
    return cal.timeInMillis
}

/**
 * Комбинирует дату из DatePicker (UTC midnight представление) с временем
 * из TimePicker (локальное время). DatePicker в Material3 хранит дату как
 * UTC-полночь выбранного дня, поэтому читаем через UTC-календарь, чтобы
 * не было сдвига от локального таймзона.
 */
internal fun combineDateAndTime(dateMs: Long, hour: Int, minute: Int): Long {
    // Only year, month and day are read in UTC, so an input that is not exactly midnight, such as
    // the offset-shifted initial values, still gives its UTC calendar date.
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        timeInMillis = dateMs
    }
    // Starts from now in the default zone and overwrites every field down to milliseconds. Example
    // in UTC+3: dateMs of 10 Mar 00:00 UTC with 14:30 gives 10 Mar 14:30 local, which is 11:30
    // UTC.
    val local = Calendar.getInstance().apply {
        set(Calendar.YEAR, utc.get(Calendar.YEAR))
        set(Calendar.MONTH, utc.get(Calendar.MONTH))
        set(Calendar.DAY_OF_MONTH, utc.get(Calendar.DAY_OF_MONTH))
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // The result is not checked against now, so a past date or time is returned unchanged.
    return local.timeInMillis
}

/**
 * Короткое описание в строке-подзаголовке предвыбранного времени: «сегодня»/
 * «завтра» с временем или дата вида "29 мар., 14:30". Локаль берётся из
 * конфигурации переданного [Context].
 */
fun subtitleFor(context: Context, epochMs: Long): String {
    // Both calendars use the default zone, so today and tomorrow mean local calendar days.
    val now = Calendar.getInstance()
    val target = Calendar.getInstance().apply { timeInMillis = epochMs }
    val sameDay = now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
        now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
    // Tomorrow is worked out with add, so on 31 Dec it becomes 1 Jan of the next year and the YEAR
    // comparison still matches.
    val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
    val isTomorrow = tomorrow.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
        tomorrow.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)

    // Takes the first locale of the context configuration and falls back to the JVM default when
    // the list is empty.
    val locale = ConfigurationCompat.getLocales(context.resources.configuration).get(0)
        ?: Locale.getDefault()
    // HH forces a 24-hour clock in every locale; the locale only affects the month name in the
    // full format.
    val timeFmt = SimpleDateFormat("HH:mm", locale)
    val fullFmt = SimpleDateFormat("d MMM, HH:mm", locale)

    // Today is checked before tomorrow; anything else, past or future, gets the full form, such as
    // 17 Mar, 14:30.
    return when {
        sameDay -> context.getString(
            R.string.schedule_relative_today,
            timeFmt.format(target.time),
        )
        isTomorrow -> context.getString(
            R.string.schedule_relative_tomorrow,
            timeFmt.format(target.time),
        )
        else -> fullFmt.format(target.time)
    }
}
