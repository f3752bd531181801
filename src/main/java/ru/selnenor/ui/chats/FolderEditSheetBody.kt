/*
 * Renders the body of a bottom sheet that creates or edits a chat folder: a name field, an emoji
 * field, type filter chips, a checklist of chats and the action buttons. All form values live in
 * MutableState objects owned by the caller, so this composable only reads and replaces them, and
 * every toggle assigns a new immutable Set so Compose sees a change. Save picks a create or an
 * update request depending on whether editingFolder is null. It hands over a completion callback
 * that clears savingState and dismisses only on success. Delete only raises
 * showDeleteConfirmState; the confirmation and deletion happen elsewhere.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.CreateChatFolderRequest
import ru.selnenor.chat.core.model.UpdateChatFolderRequest
import ru.selnenor.ui.theme.AppColors

/** Тело bottom sheet-редактора: поля, фильтр по типу, выбор чатов и кнопки. */
@Composable
internal fun FolderEditSheetBody(
    colors: AppColors,
    title: String,
    nameState: MutableState<String>,
    emojiState: MutableState<String>,
    selectedTypesState: MutableState<Set<String>>,
    availableRooms: List<ChatRoom>,
    selectedChatIdsState: MutableState<Set<String>>,
    currentUserId: String,
    editingFolder: ChatFolder?,
    savingState: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onCreate: (CreateChatFolderRequest, (Boolean) -> Unit) -> Unit,
    onUpdate: (String, UpdateChatFolderRequest, (Boolean) -> Unit) -> Unit,
    showDeleteConfirmState: MutableState<Boolean>,
) {
    // Fixed 12dp spacing separates every section, so the helper texts carry only extra top padding
    // rather than their own spacers.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = title,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )

        // --- Поля: название + эмодзи ---
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { if (it.length <= 32) nameState.value = it },
            label = { Text(stringResource(R.string.folder_edit_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            supportingText = {
                val count = nameState.value.length
                val over = count > 32
                Text(
                    text = "$count/32",
                    color = if (over) Color(0xFFFFB4AB) else Color.Unspecified,
                    fontSize = 11.sp
                )
            },
        )

        // The emoji limit counts UTF-8 bytes, not characters: one 4-byte emoji such as 😀 allows a
        // second one (8 bytes), and a flag made of two 4-byte regional indicators just fits. Any
        // edit pushing past 8 bytes is dropped whole, leaving the previous value. Likewise the
        // name field rejects an edit over 32 characters rather than truncating it, so a
        // 40-character paste changes nothing. Its red counter can therefore only appear when a
        // longer name was placed into nameState outside this field.
        OutlinedTextField(
            value = emojiState.value,
            onValueChange = {
                // Ограничиваем эмодзи до 8 байт в UTF-8.
                val bytes = it.encodeToByteArray().size
                if (bytes <= 8) emojiState.value = it
            },
            label = { Text(stringResource(R.string.folder_edit_emoji)) },
            placeholder = { Text(stringResource(R.string.folder_edit_emoji_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // --- Автофильтр по типу ---
        Text(
            text = stringResource(R.string.folder_edit_filter_by_type),
            color = colors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 4.dp)
        )
        // This snapshot drives only the chips' display; the toggle below rereads the state at tap
        // time.
        val selectedTypes = selectedTypesState.value
        // Tapping a chip flips membership: with {"group"} selected, tapping "group" yields an
        // empty set and tapping another type adds it.
        FolderTypeChips(selectedTypes) { type ->
            selectedTypesState.value = if (type in selectedTypesState.value) {
                selectedTypesState.value - type
            } else {
                selectedTypesState.value + type
            }
        }

        // --- Конкретные чаты ---
        Text(
            text = stringResource(R.string.folder_edit_specific_chats, selectedChatIdsState.value.size),
            color = colors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 4.dp)
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 280.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Rows are keyed by chat id, so checked state and scroll position follow the chat when
            // the list reorders; Compose throws if two rooms share an id.
            items(availableRooms.size, key = { availableRooms[it].id }) { index ->
                val chat = availableRooms[index]
                // Computed at composition and captured by both click handlers below, which decide
                // add versus remove from it.
                val isChecked = chat.id in selectedChatIdsState.value
                val chatTypeName = chatTypeLabel(chat.type)
                // The tag uses the short label and the trailing text uses the full type name; both
                // come from the chat's type string.
                val tagLabel = chatTypeShortLabel(chat.type)
                // Личный чат только с самим собой: чекбокс отмечен и недоступен.
                val isSelfDm = (chat.type == "saved" || chat.type == "private") &&
                    chat.members.orEmpty().size == 1 &&
                    chat.members.orEmpty().first().userId == currentUserId
                // The whole row toggles, not just the checkbox, except for a saved or private chat
                // whose single member is the current user. orEmpty treats missing members as none,
                // and the size check runs before first(), so first() never sees an empty list.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isSelfDm) {
                            // With isChecked true, tapping removes chat.id; otherwise it adds it.
                            // Because the set is replaced, the header count above updates too.
                            selectedChatIdsState.value = if (isChecked) {
                                selectedChatIdsState.value - chat.id
                            } else {
                                selectedChatIdsState.value + chat.id
                            }
                        }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // For the self chat the box is drawn checked whether or not its id is in the
                    // set. Its null onCheckedChange plus enabled = false make it display-only.
                    // This code never adds that id to selectedChatIdsState itself.
                    Checkbox(
                        checked = isChecked || isSelfDm,
                        onCheckedChange = if (isSelfDm) null else { _ ->
                            selectedChatIdsState.value = if (isChecked) {
                                selectedChatIdsState.value - chat.id
                            } else {
                                selectedChatIdsState.value + chat.id
                            }
                        },
                        enabled = !isSelfDm,
                        colors = CheckboxDefaults.colors(
                            checkedColor = colors.accent,
                            checkmarkColor = Color.Black,
                            uncheckedColor = colors.textSecondary,
                            disabledCheckedColor = colors.accent.copy(alpha = 0.5f),
                        ),
                    )
                    // Fixed gap between the checkbox and the name column.
                    Spacer(modifier = Modifier.size(8.dp))
                    // The weighted column takes all leftover width, pushing the tag and type text
                    // to the right edge; long names are cut to one line with an ellipsis.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = chat.name,
                            color = colors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Тег типа чата справа.
                    Text(
                        text = tagLabel,
                        color = Color.Black,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        modifier = Modifier
                            .background(colors.accent, RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                    // For the self chat a hint replaces the type name, explaining why the box
                    // cannot be changed.
                    if (isSelfDm) {
                        Spacer(modifier = Modifier.size(6.dp))
                        Text(
                            text = stringResource(R.string.folder_edit_self_dm_hint),
                            color = colors.textSecondary.copy(alpha = 0.7f),
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                    } else {
                        // Same 6dp gap as the hint branch, so both trailing texts line up after
                        // the tag.
                        Spacer(modifier = Modifier.size(6.dp))
                        Text(
                            text = chatTypeName,
                            color = colors.textSecondary,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // --- Actions: Delete / Save ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Кнопка удаления — только в режиме редактирования.
            if (editingFolder != null) {
                // Disabled while a save is in flight, so a delete confirmation cannot open over a
                // pending request. It shares the row equally with Save when present.
                OutlinedButton(
                    onClick = { showDeleteConfirmState.value = true },
                    enabled = !savingState.value,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFB3261E)
                    ),
                    modifier = Modifier.weight(1f)
                ) {
                    // Tapping only sets the confirmation flag; no request is built here.
                    Text(stringResource(R.string.folder_edit_delete_button))
                }
            }

            // Enabled only when not saving and the trimmed name is non-empty; onClick repeats both
            // checks before acting. savingState turns true before the callback runs, which blocks
            // a second tap and shows the spinner until the callback reports back.
            Button(
                onClick = {
                    if (savingState.value) return@Button
                    val cleaned = nameState.value.trim()
                    if (cleaned.isEmpty()) return@Button
                    savingState.value = true
                    if (editingFolder == null) {
                        // For a new folder a blank emoji becomes null, and the selected ids and
                        // types are copied from the sets into lists.
                        onCreate(
                            CreateChatFolderRequest(
                                name = cleaned,
                                emoji = emojiState.value.trim().ifEmpty { null },
                                includeChatIds = selectedChatIdsState.value.toList(),
                                includeTypes = selectedTypesState.value.toList()
                            )
                        ) { ok ->
                            savingState.value = false
                            // On failure the sheet stays open with every field intact, so the user
                            // can retry.
                            if (ok) onDismiss()
                        }
                    } else {
                        // При обновлении пустой эмодзи передаётся как пустая строка.
                        val emojiForUpdate = emojiState.value.trim()
                        // editingFolder is smart-cast to non-null here because this branch runs
                        // only when it is not null. The trimmed emoji goes as-is, so a blank value
                        // is sent as an empty string instead of null.
                        onUpdate(
                            editingFolder.id,
                            UpdateChatFolderRequest(
                                name = cleaned,
                                emoji = emojiForUpdate,
                                includeChatIds = selectedChatIdsState.value.toList(),
                                includeTypes = selectedTypesState.value.toList()
                            )
                        ) { ok ->
                            savingState.value = false
                            // Same completion handling as create: saving always ends, and the
                            // sheet closes only when ok is true.
                            if (ok) onDismiss()
                        }
                    }
                },
                enabled = !savingState.value && nameState.value.trim().isNotEmpty(),
                modifier = Modifier.weight(1f),
            ) {
                // The 16dp spinner sits before the label while saving and disappears when the
                // callback resets savingState.
                if (savingState.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                    // Separates the spinner from the label.
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // The label stays visible in both states, so the button width barely changes when
                // the spinner appears.
                Text(stringResource(R.string.folder_edit_save))
            }
        }
    }
}
