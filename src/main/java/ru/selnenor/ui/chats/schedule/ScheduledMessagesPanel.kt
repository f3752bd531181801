/*
 * Renders the scheduled-message UI for one chat: a compact banner showing how many messages are
 * pending, and a modal bottom sheet that lists them with an actions menu on each row. The sheet
 * holds two nullable state values, the message being edited and the message being rescheduled. A
 * row's menu sets one of them, the matching dialog is shown while it is non-null, and the value is
 * cleared again on dismiss or confirm. Every change is reported upward by message id through
 * callbacks, and the sheet never alters the list it is given. The sheet content and each row's
 * dropdown are wrapped in locale providers so their strings follow the in-app locale.
 */
package ru.selnenor.ui.chats.schedule

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.chat.core.model.ScheduledMessage
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * A tappable full-width strip that emits nothing when there are no pending messages, so callers
 * can place it unconditionally and let the count decide whether it appears.
 */
@Composable
fun ScheduledMessagesBanner(
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A zero or negative count returns before any UI is emitted. For example, count = 0 draws
    // nothing, while count = 3 shows the plural form the resources choose for 3.
    if (count <= 0) return
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Schedule,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.size(8.dp))
            // The count is passed twice: the first selects the plural form and the second fills
            // the number into the formatted string.
            Text(
                text = pluralStringResource(
                    R.plurals.schedule_pending_count,
                    count,
                    count,
                ),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Lists the scheduled messages in a bottom sheet and hosts the edit and reschedule dialogs those
 * rows open. Cancel and send-now are forwarded immediately by id, while edit and reschedule only
 * reach their callbacks after the user confirms a dialog.
 */
@Composable
fun ScheduledMessagesSheet(
    items: List<ScheduledMessage>,
    onDismiss: () -> Unit,
    onCancel: (String) -> Unit,
    onSendNow: (String) -> Unit,
    onReschedule: (String, Long) -> Unit,
    onEditContent: (String, String) -> Unit,
) {
    // The sheet content gets the in-app locale CompositionLocals.
    // See [ru.selnenor.chat.ui.util.localePopupProviders].
    val popupProviders = localePopupProviders()
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Holds the whole message object captured when Edit was tapped, so the dialog works from that
    // snapshot rather than looking the id up again in items.
    var editingMessage by remember { mutableStateOf<ScheduledMessage?>(null) }
    // Same pattern for rescheduling: null means no dialog, and non-null means the dialog is shown
    // for that captured message.
    var reschedulingMessage by remember { mutableStateOf<ScheduledMessage?>(null) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        CompositionLocalProvider(*popupProviders) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Text(
                    text = stringResource(R.string.schedule_panel_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // An empty list shows a placeholder line instead of an empty LazyColumn, so the
                // sheet never opens blank.
                if (items.isEmpty()) {
                    Text(
                        text = stringResource(R.string.schedule_panel_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        // Keying by id keeps per-row state such as the open menu attached to the
                        // right message when the list changes. LazyColumn rejects duplicate keys,
                        // so ids in items must be unique.
                        items(items, key = { it.id }) { message ->
                            ScheduledRow(
                                message = message,
                                onCancel = { onCancel(message.id) },
                                onSendNow = { onSendNow(message.id) },
                                onEdit = { editingMessage = message },
                                onReschedule = { reschedulingMessage = message },
                            )
                            // A divider follows every row, including the last one.
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }
                    }
                }
            }
        }
    }
    // The dialogs are emitted after the ModalBottomSheet rather than inside its content and are
    // driven only by the state values above.
    editingMessage?.let { message ->
        EditScheduledContentDialog(
            currentContent = message.content,
            onDismiss = { editingMessage = null },
            onConfirm = { newContent ->
                if (newContent != message.content && newContent.isNotEmpty()) {
                    // Only a changed, non-empty text is forwarded. Confirming unchanged text, or
                    // text cleared to "", just closes the dialog. The state is reset in every
                    // case, so the dialog always closes on confirm.
                    onEditContent(message.id, newContent)
                }
                editingMessage = null
            },
        )
    }
    // The dialog starts at the message's current scheduled time, and confirm forwards the chosen
    // millis even when they equal the old value.
    reschedulingMessage?.let { message ->
        RescheduleDialog(
            initialMillis = message.scheduledAtMs,
            onDismiss = { reschedulingMessage = null },
            onConfirm = { newMs ->
                onReschedule(message.id, newMs)
                reschedulingMessage = null
            },
        )
    }
}

/**
 * Format a file size with sensible units. The unit suffix is localized via
 * string resources.
 */
private fun formatFileSize(context: android.content.Context, bytes: Long): String {
    // Uses binary thresholds of 1024. The KB branch uses integer division and truncates, so 1536
    // bytes gives 1. The MB and GB branches pass a Double, so 1572864 bytes gives 1.5, and the
    // resource's format string decides the precision.
    return when {
        // This branch also catches 0 and negative sizes, although the row only calls this function
        // for sizes above zero.
        bytes < 1024L -> context.getString(R.string.schedule_size_b, bytes)
        bytes < 1024L * 1024L -> context.getString(R.string.schedule_size_kb, bytes / 1024)
        bytes < 1024L * 1024L * 1024L -> context.getString(R.string.schedule_size_mb, (bytes / (1024.0 * 1024.0)))
        else -> context.getString(R.string.schedule_size_gb, (bytes / (1024.0 * 1024.0 * 1024.0)))
    }
}

/**
 * One list entry: a content preview, the scheduled-time line, and a ⋮ menu. Each menu item closes
 * the menu and then calls the matching callback, which the sheet has already bound to this
 * message.
 */
@Composable
internal fun ScheduledRow(
    message: ScheduledMessage,
    onCancel: () -> Unit,
    onSendNow: () -> Unit,
    onEdit: () -> Unit,
    onReschedule: () -> Unit,
) {
    // Read here because formatFileSize and subtitleFor take a plain Context and are called outside
    // any composable scope.
    val context = LocalContext.current
    // The ⋮ DropdownMenu opens in its own popup window and needs the in-app
    // locale CompositionLocals — see
    // [ru.selnenor.chat.ui.util.localePopupProviders].
    val popupProviders = localePopupProviders()
    // Each row keeps its own menu flag, and the LazyColumn key ties that flag to the message id.
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
            // The type is lowercased so that "IMAGE" and "image" match the same branch. A null
            // type means a text-only message.
            when (val mediaType = message.mediaType?.lowercase()) {
                null -> {
                    // A text-only message with empty content shows a placeholder string instead of
                    // a blank line, and is clipped to three lines.
                    Text(
                        text = message.content.ifEmpty { stringResource(R.string.schedule_content_empty) },
                        fontSize = 15.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                else -> {
                    // Only "image" and "video" get dedicated icons. Any other type falls back to
                    // the attachment icon, labelled with the file name or a generic label when the
                    // name is null.
                    val (icon, label) = when (mediaType) {
                        "image" -> Icons.Default.Image to stringResource(R.string.schedule_media_photo)
                        "video" -> Icons.Default.Videocam to stringResource(R.string.schedule_media_video)
                        else -> Icons.Default.AttachFile to (
                            message.mediaFileName ?: stringResource(R.string.schedule_media_file)
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            icon,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.size(6.dp))
                        Text(
                            text = label,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = FontWeight.Medium,
                        )
                        // The size is shown only when it is positive, so an unknown or zero size
                        // hides the text and its spacer together.
                        if (message.mediaFileSize > 0) {
                            Spacer(Modifier.size(6.dp))
                            Text(
                                text = formatFileSize(context, message.mediaFileSize),
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Caption (media-only message has empty content).
                    if (message.content.isNotEmpty()) {
                        Spacer(Modifier.size(4.dp))
                        Text(
                            text = message.content,
                            fontSize = 14.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            Spacer(Modifier.size(4.dp))
            // The schedule line is always shown, for both text and media messages, and is built
            // from scheduledAtMs.
            Text(
                text = subtitleFor(context, message.scheduledAtMs),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
            )
        }
        // The Box anchors the DropdownMenu to the ⋮ button so the popup opens next to it.
        Box {
            IconButton(onClick = { menuExpanded = true }) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = stringResource(R.string.schedule_menu_options),
                )
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // The locale providers are applied inside the menu because its items render in the
                // popup's own window.
                CompositionLocalProvider(*popupProviders) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.schedule_menu_send_now)) },
                        leadingIcon = { Icon(Icons.Default.Send, contentDescription = null) },
                        onClick = {
                            menuExpanded = false
                            onSendNow()
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.schedule_menu_edit)) },
                        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                        onClick = {
                            menuExpanded = false
                            onEdit()
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.schedule_menu_reschedule)) },
                        leadingIcon = { Icon(Icons.Default.Schedule, contentDescription = null) },
                        onClick = {
                            menuExpanded = false
                            onReschedule()
                        },
                    )
                    // Cancel is forwarded immediately, and this row asks for no confirmation
                    // before doing so.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.schedule_menu_cancel)) },
                        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                        onClick = {
                            menuExpanded = false
                            onCancel()
                        },
                    )
                }
            }
        }
    }
}
