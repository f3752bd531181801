/*
 * Renders a bottom-sheet form that creates, edits or deletes a chat folder and hands the result to
 * callbacks supplied by the caller. FolderEditSheet keeps the form fields as local Compose state,
 * rebuilds them from the Editing folder whenever the state argument changes, and builds a create
 * or update request on save. Each callback receives a completion lambda that takes a Boolean. The
 * sheet waits for that lambda to clear its saving flag, and it closes itself through onDismiss
 * only when the result is true. FolderTypeChips draws the type toggles and leaves the toggling to
 * its caller, while firstGrapheme limits the emoji field to one user-perceived character.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.selnenor.R
import ru.selnenor.chat.core.model.ChatFolderTypes
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.CreateChatFolderRequest
import ru.selnenor.chat.core.model.UpdateChatFolderRequest
import ru.selnenor.chat.ui.util.getChatTitle
import ru.selnenor.chat.ui.util.localePopupProviders
import ru.selnenor.ui.theme.LocalAppColors
import java.text.BreakIterator

/**
 * Модал создания/редактирования папки: emoji, название, multi-select типов,
 * multi-select include-чатов.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun FolderEditSheet(
    state: FolderEditState,
    availableRooms: List<ChatRoom>,
    currentUserId: String?,
    onDismiss: () -> Unit,
    onCreate: (CreateChatFolderRequest, (Boolean) -> Unit) -> Unit,
    onUpdate: (folderId: String, UpdateChatFolderRequest, (Boolean) -> Unit) -> Unit,
    onDelete: (folderId: String, (Boolean) -> Unit) -> Unit,
) {
    // Closed draws nothing, not even the delete dialog. Any other state opens the sheet, but a
    // folder is read only from Editing, so any other state gives an empty form in create mode.
    if (state == FolderEditState.Closed) return
    val colors = LocalAppColors.current
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded position.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A null here selects create mode throughout: the title, the absence of the delete button, and
    // the choice between onCreate and onUpdate all branch on it.
    val editingFolder = (state as? FolderEditState.Editing)?.folder
    val title: String =
        if (editingFolder == null) {
            stringResource(R.string.folder_edit_new_title)
        } else {
            stringResource(R.string.folder_edit_title)
        }
    // Поля формы сбрасываются при смене редактируемого состояния.
    var folderName by remember(state) { mutableStateOf(editingFolder?.name.orEmpty()) }
    var emoji by remember(state) { mutableStateOf(editingFolder?.emoji.orEmpty()) }
    var typeSet by remember(state) { mutableStateOf(editingFolder?.includeTypes?.toSet() ?: emptySet()) }
    var selectedChatIds by remember(state) { mutableStateOf(editingFolder?.includeChatIds?.toSet() ?: emptySet()) }
    // saving is set when Save is pressed and cleared only from the completion lambda. While it is
    // true, it disables both Save and Delete and switches the button label.
    var saving by remember(state) { mutableStateOf(false) }
    // Unlike the fields above, this is not keyed on state, so an open confirmation survives a
    // change of state. It is drawn only while the current state still has an editing folder.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Computed once here and reapplied inside the sheet body and inside every slot of the delete
    // dialog.
    val localeProviders = localePopupProviders()
    // These two strings are resolved once and passed to getChatTitle for every room chip label.
    val savedTitle = stringResource(ru.selnenor.chat.ui.R.string.chat_room_saved_title)
    val fallbackTitle = stringResource(ru.selnenor.chat.ui.R.string.chat_room_fallback_title)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.cardBg,
    ) {
        CompositionLocalProvider(*localeProviders) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = colors.textPrimary,
            )
            Spacer(Modifier.height(10.dp))

            // Every edit is cut to its first grapheme, so a character typed after an existing one
            // is dropped. With "📂" in the field, typing x gives "📂x", which firstGrapheme trims
            // back to "📂". The old value must be deleted, or the new one typed in front of it.
            OutlinedTextField(
                value = emoji,
                onValueChange = { emoji = firstGrapheme(it) },
                label = { Text(stringResource(R.string.folder_edit_emoji_label)) },
                placeholder = { Text("📂") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = colors.accent,
                    cursorColor = colors.accent,
                    focusedLabelColor = colors.accent,
                ),
            )
            Spacer(Modifier.height(8.dp))
            // The stored name is cut to 40 UTF-16 chars on every edit, so pasting 50 chars keeps
            // the first 40. Leading and trailing spaces stay in the field and are trimmed only
            // when the request is built.
            OutlinedTextField(
                value = folderName,
                onValueChange = { folderName = it.take(40) },
                label = { Text(stringResource(R.string.folder_edit_name_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = colors.accent,
                    cursorColor = colors.accent,
                    focusedLabelColor = colors.accent,
                ),
            )

            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(R.string.folder_edit_types_title),
                style = MaterialTheme.typography.labelLarge,
                color = colors.textSecondary,
            )
            Spacer(Modifier.height(6.dp))
            // The chips only report the tapped type, and adding it to or removing it from typeSet
            // happens here. Tapping "group" twice therefore returns the set to its previous
            // contents.
            FolderTypeChips(
                set = typeSet,
                onToggle = { t -> typeSet = if (t in typeSet) typeSet - t else typeSet + t },
            )

            // The chat section is left out entirely when there are no rooms. Chat ids already
            // stored on the edited folder still go out in the request, even when their rooms are
            // not listed here.
            if (availableRooms.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    stringResource(R.string.folder_edit_chats_title),
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.textSecondary,
                )
                Spacer(Modifier.height(6.dp))
                // A plain Column composes one chip per room up front, each on its own line, inside
                // the sheet's vertical scroll.
                Column {
                    availableRooms.forEach { room ->
                        val checked = room.id in selectedChatIds
                        // checked is captured at composition, and onClick toggles from it. The set
                        // is replaced rather than mutated, so the assignment to the state triggers
                        // recomposition.
                        FilterChip(
                            selected = checked,
                            onClick = {
                                selectedChatIds =
                                    if (checked) selectedChatIds - room.id else selectedChatIds + room.id
                            },
                            label = {
                                Text(getChatTitle(room, currentUserId, savedTitle, fallbackTitle))
                            },
                            leadingIcon = if (checked) {
                                {
                                    Icon(
                                        imageVector = TgCheck,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                    )
                                }
                            } else null,
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = colors.accentSoft,
                                selectedLabelColor = colors.accent,
                                selectedLeadingIconColor = colors.accent,
                            ),
                            modifier = Modifier.padding(end = 4.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // Delete appears only when an existing folder is being edited. Tapping it only
                // opens the confirmation dialog, and the request itself is sent from that dialog.
                if (editingFolder != null) {
                    TextButton(
                        enabled = !saving,
                        onClick = { showDeleteConfirm = true },
                    ) {
                        Text(stringResource(R.string.folder_edit_delete), color = MaterialTheme.colorScheme.error)
                    }
                }
                Spacer(Modifier.weight(1f))
                // Enabled only when the name has non-blank text and no request is pending, so a
                // folder with no types and no chats selected can still be saved.
                Button(
                    enabled = folderName.isNotBlank() && !saving &&
                        (typeSet.isNotEmpty() || selectedChatIds.isNotEmpty() || folderName.isNotBlank()),
                    onClick = {
                        saving = true
                        if (editingFolder == null) {
                            // The request carries the trimmed name, null in place of a blank
                            // emoji, and the sets as lists in the order their items were added.
                            // For example, toggling bot and then group on an empty set sends [bot,
                            // group]. On a false result the sheet stays open with the entered
                            // values for another attempt.
                            onCreate(
                                CreateChatFolderRequest(
                                    name = folderName.trim(),
                                    emoji = emoji.takeIf { it.isNotBlank() },
                                    includeTypes = typeSet.toList(),
                                    includeChatIds = selectedChatIds.toList(),
                                ),
                            ) { ok -> saving = false; if (ok) onDismiss() }
                        } else {
                            // Like create, update always sends lists: an emptied type or chat
                            // selection goes out as an empty list.
                            onUpdate(
                                editingFolder.id,
                                UpdateChatFolderRequest(
                                    name = folderName.trim(),
                                    emoji = emoji.takeIf { it.isNotBlank() },
                                    includeTypes = if (typeSet.isEmpty()) emptyList() else typeSet.toList(),
                                    includeChatIds = selectedChatIds.toList(),
                                ),
                            ) { ok -> saving = false; if (ok) onDismiss() }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.accent,
                        contentColor = Color.White,
                    ),
                ) {
                    // Shows the saving label until the completion lambda clears the flag.
                    Text(
                        if (saving) {
                            stringResource(R.string.folder_edit_saving)
                        } else {
                            stringResource(R.string.folder_edit_save)
                        },
                    )
                }
            }
        }
        }
    }

    // The dialog is drawn outside the sheet and guarded by editingFolder a second time. A
    // confirmation left open when the state stops being Editing is therefore not shown.
    if (showDeleteConfirm && editingFolder != null) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                CompositionLocalProvider(*localeProviders) {
                    // The id is read and the dialog closed before onDelete runs. The sheet is
                    // dismissed only when the deletion reports true; on false it stays open
                    // without the dialog.
                    Button(
                        onClick = {
                            val fid = editingFolder.id
                            showDeleteConfirm = false
                            onDelete(fid) { ok -> if (ok) onDismiss() }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text(stringResource(R.string.folder_delete_confirm)) }
                }
            },
            dismissButton = {
                CompositionLocalProvider(*localeProviders) {
                    TextButton(onClick = { showDeleteConfirm = false }) {
                        Text(stringResource(R.string.folder_delete_cancel))
                    }
                }
            },
            title = {
                CompositionLocalProvider(*localeProviders) {
                    Text(stringResource(R.string.folder_delete_title))
                }
            },
            text = {
                CompositionLocalProvider(*localeProviders) {
                    // The message resource takes the folder name as its format argument.
                    Text(stringResource(R.string.folder_delete_message, editingFolder.name))
                }
            },
        )
    }
}

/**
 * Returns the prefix up to the first character boundary reported by BreakIterator, so a character
 * made of several UTF-16 units stays whole. For example, "ab" gives "a" and "📂x" gives "📂". Empty
 * input is returned unchanged.
 */
private fun firstGrapheme(text: String): String {
    if (text.isEmpty()) return text
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(text)
    // Calling next() from the start yields the end offset of the first character; for "📂x" that
    // offset is 2, the length of the surrogate pair. DONE means no boundary was found, and then
    // the whole text is kept.
    val end = iterator.next()
    return if (end == BreakIterator.DONE) text else text.substring(0, end)
}

/**
 * Draws one FilterChip per entry of ChatFolderTypes.ALL in a single row that scrolls horizontally,
 * and marks the types found in set with a check icon. The caller owns the set and must update it
 * in onToggle, or taps have no visible effect.
 */
@Composable
internal fun FolderTypeChips(
    set: Set<String>,
    onToggle: (String) -> Unit,
) {
    val colors = LocalAppColors.current
    // LazyRow с горизонтальным scroll, чипы живут в один ряд.
    val labels = mapOf(
        "private" to stringResource(R.string.folder_type_private),
        "group" to stringResource(R.string.folder_type_group),
        "bot" to stringResource(R.string.folder_type_bot),
        "unread" to stringResource(R.string.folder_type_unread),
        "muted" to stringResource(R.string.folder_type_muted),
    )
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each type string is used as its own item key, so the entries of ChatFolderTypes.ALL must
        // be distinct. A type with no entry in labels shows its raw string as the chip label.
        items(ChatFolderTypes.ALL, key = { it }) { type ->
            val checked = type in set
            // The chip holds no selection state of its own: selected comes from set on each
            // composition, and onClick only passes the type back to the caller.
            FilterChip(
                selected = checked,
                onClick = { onToggle(type) },
                label = { Text(labels[type] ?: type) },
                leadingIcon = if (checked) {
                    { Icon(TgCheck, contentDescription = null, modifier = Modifier.size(16.dp)) }
                } else null,
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = colors.accentSoft,
                    selectedLabelColor = colors.accent,
                    selectedLeadingIconColor = colors.accent,
                ),
                // compact 28dp вместо дефолтных 32dp.
                modifier = Modifier
                    .padding(end = 6.dp)
                    .height(28.dp),
            )
        }
    }
}
