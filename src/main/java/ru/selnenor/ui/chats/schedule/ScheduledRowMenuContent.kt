/*
 * Builds the overflow menu for a scheduled row with four entries: send now, edit, reschedule and
 * cancel. The caller supplies the four action callbacks and a MutableState flag that it owns and
 * reads to decide whether its dropdown is shown. Calling the instance emits the entries inside
 * that dropdown. Each click writes false to the flag and only then runs its callback, so the
 * dropdown is already closed when the action runs.
 */
package ru.selnenor.ui.chats.schedule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

/**
 * Content lambda for the overflow menu in the scheduled row. Every item closes
 * the menu before running its action.
 */
internal class ScheduledRowMenuContent(
    private val onSendNow: () -> Unit,
    private val onEdit: () -> Unit,
    private val onReschedule: () -> Unit,
    private val onCancel: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
) {
    /**
     * As a composable operator invoke, an instance can be called like a function, so it can be
     * passed directly as the content block of a dropdown menu.
     */
    @Composable
    operator fun invoke() {
        // The icon's content description is null because the text label already names the action
        // for accessibility services.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.scheduled_send_now)) },
            onClick = {
                menuExpanded.value = false
                onSendNow()
            },
            leadingIcon = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.scheduled_edit)) },
            onClick = {
                menuExpanded.value = false
                onEdit()
            },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.scheduled_reschedule)) },
            onClick = {
                menuExpanded.value = false
                onReschedule()
            },
            leadingIcon = { Icon(Icons.Default.Schedule, contentDescription = null) },
        )
        // The divider sets the cancel entry apart from the three entries above it, which keep the
        // item scheduled.
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text(stringResource(R.string.scheduled_cancel)) },
            onClick = {
                menuExpanded.value = false
                onCancel()
            },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        )
    }
}
