/*
 * Four Compose confirmation dialogs for a chat room: picking an auto-delete timer, clearing
 * history, deleting the room, and deleting selected messages. Each one returns early when not
 * visible, so nothing is composed and any remembered checkbox state is dropped until the dialog is
 * shown again. Every button that acts calls onDismiss first and then reports the choice through
 * its callback, which leaves hiding the dialog and doing the work to the caller. All slot contents
 * are wrapped in the providers from localePopupProviders, and roomType strings such as "private"
 * and "saved" choose the body text and which options appear.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Lists fixed timer choices. Tapping one closes the dialog and reports its value in seconds, while
 * the OK button only closes it and reports nothing.
 */
@Composable
fun ChatAutoDeleteTimerDialog(
    visible: Boolean,
    currentTtlSeconds: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    // TTL in seconds: off, 1 day, 7 days, 30 days
    val options = listOf(
        0 to stringResource(R.string.chat_autodelete_disabled),
        86_400 to stringResource(R.string.chat_autodelete_1day),
        604_800 to stringResource(R.string.chat_autodelete_7days),
        2_592_000 to stringResource(R.string.chat_autodelete_30days),
    )
    // Captured once here and spread into each slot's CompositionLocalProvider, so the title,
    // buttons and option list all read the same provided values.
    val localeProviders = localePopupProviders()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CompositionLocalProvider(*localeProviders) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.dialog_action_ok))
                }
            }
        },
        title = {
            CompositionLocalProvider(*localeProviders) {
                Text(stringResource(R.string.chat_autodelete_title))
            }
        },
        text = {
            CompositionLocalProvider(*localeProviders) {
                Column {
                    // Each pair is (seconds, label). For example, the 7-day entry passes 604_800,
                    // which is 7 × 86_400, to onSelect, and choosing the disabled entry reports 0.
                    options.forEach { (ttl, label) ->
                        TextButton(
                            onClick = {
                                onDismiss()
                                onSelect(ttl)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = label,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Confirms clearing a room's history. The boolean sent to onConfirm says whether the other
 * member's copy should be cleared too, and the confirm button is disabled while isClearing is
 * true.
 */
@Composable
fun ChatClearHistoryDialog(
    visible: Boolean,
    roomType: String,
    isClearing: Boolean,
    colors: ChatUiColors,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    // Declared after the visibility check, so hiding the dialog discards this state and every
    // reopening starts unchecked.
    val clearForPeer = remember { mutableStateOf(false) }
    val localeProviders = localePopupProviders()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CompositionLocalProvider(*localeProviders) {
                // The peer flag is forced to false outside private rooms. With roomType "saved",
                // onConfirm gets false even if clearForPeer held true, which matches the checkbox
                // existing only for "private".
                TextButton(
                    enabled = !isClearing,
                    onClick = {
                        onDismiss()
                        onConfirm(roomType == "private" && clearForPeer.value)
                    },
                ) {
                    Text(
                        text = stringResource(R.string.chat_clear_history_confirm),
                        color = colors.error,
                    )
                }
            }
        },
        dismissButton = {
            CompositionLocalProvider(*localeProviders) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.dialog_action_cancel))
                }
            }
        },
        title = {
            CompositionLocalProvider(*localeProviders) {
                Text(stringResource(R.string.chat_clear_history_dialog_title))
            }
        },
        text = {
            CompositionLocalProvider(*localeProviders) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Only "saved" has its own body text. Every other roomType, including values
                    // not checked anywhere here, falls through to the private text.
                    Text(
                        text = if (roomType == "saved") {
                            stringResource(R.string.chat_clear_history_saved_body)
                        } else {
                            stringResource(R.string.chat_clear_history_private_body)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The checkbox row uses the same "private" test that gates the confirm result,
                    // so the option is visible exactly when it can take effect.
                    if (roomType == "private") {
                        Row(
                            modifier = Modifier.padding(top = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = clearForPeer.value,
                                onCheckedChange = { clearForPeer.value = it },
                            )
                            Text(
                                text = stringResource(R.string.chat_clear_history_also_other),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            }
        },
        containerColor = colors.dialogBg,
    )
}

/**
 * Confirms deleting a room and reports whether its messages should also be wiped. Unlike clearing
 * history, the wipe checkbox appears for every room type and its value is passed to onConfirm
 * unchanged.
 */
@Composable
fun ChatDeleteRoomDialog(
    visible: Boolean,
    roomType: String,
    isDeleting: Boolean,
    colors: ChatUiColors,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    // Like clearForPeer, this sits below the visibility return, so each opening of the dialog
    // starts with wiping unchecked.
    val wipeMessages = remember { mutableStateOf(false) }
    val localeProviders = localePopupProviders()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CompositionLocalProvider(*localeProviders) {
                // Disabled while isDeleting is true, whereas the cancel button below stays
                // tappable during deletion.
                TextButton(
                    enabled = !isDeleting,
                    onClick = {
                        onDismiss()
                        onConfirm(wipeMessages.value)
                    },
                ) {
                    Text(
                        text = stringResource(R.string.chat_delete_room_confirm),
                        color = colors.error,
                    )
                }
            }
        },
        dismissButton = {
            CompositionLocalProvider(*localeProviders) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.dialog_action_cancel))
                }
            }
        },
        title = {
            CompositionLocalProvider(*localeProviders) {
                Text(stringResource(R.string.chat_delete_room_dialog_title))
            }
        },
        text = {
            CompositionLocalProvider(*localeProviders) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // As in the clear-history dialog, "saved" gets its own body and every other
                    // roomType uses the private body.
                    Text(
                        text = if (roomType == "saved") {
                            stringResource(R.string.chat_delete_room_saved_body)
                        } else {
                            stringResource(R.string.chat_delete_room_private_body)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = wipeMessages.value,
                            onCheckedChange = { wipeMessages.value = it },
                        )
                        Text(
                            text = stringResource(R.string.chat_delete_room_wipe_checkbox),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        },
        containerColor = colors.dialogBg,
    )
}

/**
 * Confirms deletion of the current message selection and reports whether it applies to everyone.
 * Nothing is shown when selectionCount is zero or negative, and both buttons are disabled while
 * isDeleting is true.
 */
@Composable
fun ChatDeleteSelectedMessagesDialog(
    visible: Boolean,
    selectionCount: Int,
    defaultForEveryone: Boolean,
    allowForEveryone: Boolean,
    roomType: String,
    otherMemberName: String,
    isDeleting: Boolean,
    colors: ChatUiColors,
    onConfirm: (deleteForEveryone: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    if (!visible || selectionCount <= 0) return
    // Reset the choice whenever the selection size or the default changes
    val deleteForEveryone = remember(selectionCount, defaultForEveryone) {
        mutableStateOf(defaultForEveryone)
    }
    val localeProviders = localePopupProviders()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CompositionLocalProvider(*localeProviders) {
                // Sends the checkbox state as it is at the moment of the tap. Because the body
                // text reads the same state, the user sees which scope applies before confirming.
                TextButton(
                    enabled = !isDeleting,
                    onClick = {
                        onDismiss()
                        onConfirm(deleteForEveryone.value)
                    },
                ) {
                    Text(
                        text = "Удалить",
                        color = colors.error,
                    )
                }
            }
        },
        dismissButton = {
            CompositionLocalProvider(*localeProviders) {
                // Unlike the other dialogs, cancel is also locked during deletion. Dismissing by
                // tapping outside still calls onDismiss, because onDismissRequest has no
                // isDeleting check.
                TextButton(onClick = onDismiss, enabled = !isDeleting) {
                    Text(stringResource(R.string.dialog_action_cancel))
                }
            }
        },
        title = {
            CompositionLocalProvider(*localeProviders) {
                // Shows the count in the title; for example, a selectionCount of 3 renders the
                // label followed by "(3)".
                Text("Удалить сообщения (${selectionCount})")
            }
        },
        text = {
            CompositionLocalProvider(*localeProviders) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The body follows the current checkbox state.
                    Text(
                        text = if (deleteForEveryone.value) {
                            "Выбранные сообщения будут удалены у вас и у собеседника.\nЭто действие необратимо."
                        } else {
                            "Выбранные сообщения будут удалены только у вас.\nЭто действие необратимо."
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The toggle appears only when allowForEveryone is true. Otherwise the value
                    // seeded from defaultForEveryone cannot be changed here, and onConfirm still
                    // receives it.
                    if (allowForEveryone) {
                        Row(
                            modifier = Modifier.padding(top = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Uses the supplied theme colors rather than the Material defaults, so
                            // the checkbox matches the error-colored confirm text and the dialog
                            // background passed in through colors.
                            Checkbox(
                                checked = deleteForEveryone.value,
                                onCheckedChange = { deleteForEveryone.value = it },
                                colors = CheckboxDefaults.colors(
                                    checkedColor = colors.primary,
                                    uncheckedColor = colors.textSecondary,
                                ),
                            )
                            // Names the other member only in private rooms with a non-blank name.
                            // Other room types, or an empty or whitespace-only name, get the
                            // generic label.
                            Text(
                                text = if (roomType == "private" && !otherMemberName.isNullOrBlank()) {
                                    "Также удалить у: $otherMemberName"
                                } else {
                                    "Также удалить у собеседника"
                                },
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.padding(start = 2.dp),
                            )
                        }
                    }
                }
            }
        },
        containerColor = colors.dialogBg,
    )
}
