/*
 * Shows a Compose dialog for editing a group's name, description and reaction whitelist, and
 * passes avatar actions through to callbacks. GroupEditDialog keeps the name, description,
 * whitelist mode and selected emoji as remembered state seeded from its parameters. On every
 * recomposition it turns that state back into a reaction value and a save flag.
 * ReactionsWhitelistSection gets the mode plus the same SnapshotStateList instance: it reports
 * mode changes through onModeChange but edits the list in place, so the parent sees toggles
 * without a callback. On save, onSave fires first, then onUpdateAllowedReactions only when the
 * reaction value differs from the input.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.R
import ru.selnenor.chat.ui.components.allReactionEmojisPublic
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Диалог редактирования группы.
 * Содержит:
 *  - аватар + overlay-пикер файла,
 *  - поле «Название»,
 *  - поле «Описание» (multiline),
 *  - whitelist реакций с 3 режимами (все / часть / выкл).
 *
 * @param initialName          текущее название группы – начальное значение поля
 * @param initialDescription   текущее описание группы – начальное значение поля (пустая строка = без описания)
 * @param currentAvatarUrl     текущий URL аватара (null = нет)
 * @param allowedReactions     whitelist реакций: null = все разрешены,
 *                             пустой = выкл, иначе только перечислённые. Используется для
 *                             начального заполнения UI.
 * @param onSave               вызывается при «Сохранить» с (новое имя, новое описание).
 * @param onPickAvatar         вызывается при нажатии на оверлей
 * @param onRemoveAvatar       вызывается при «Удалить аватар»
 * @param onUpdateAllowedReactions вызывается при сохранении whitelist реакций:
 *                             null = все разрешены, emptyList = выкл, иначе – список emoji.
 */
@Composable
fun GroupEditDialog(
    initialName: String,
    initialDescription: String,
    currentAvatarUrl: String?,
    allowedReactions: List<String>?,
    colors: ChatUiColors,
    onDismiss: () -> Unit,
    onSave: (newName: String, newDescription: String) -> Unit,
    onPickAvatar: () -> Unit,
    onRemoveAvatar: () -> Unit,
    onUpdateAllowedReactions: (List<String>?) -> Unit
) {
    // remember has no key, so the initial values are read only on first composition; if the caller
    // later passes a different initialName while the dialog stays composed, the field keeps the
    // old text.
    var name by remember { mutableStateOf(initialName) }
    var description by remember { mutableStateOf(initialDescription) }

    // Режим whitelist: выводим из [allowedReactions].
    val initialMode = when {
        // Null maps to AllAllowed, an empty list to Disabled and any non-empty list to Whitelist.
        // This is recomputed every recomposition but only used by the remember below, i.e. once.
        allowedReactions == null -> ReactionWhitelistMode.AllAllowed
        allowedReactions.isEmpty() -> ReactionWhitelistMode.Disabled
        else -> ReactionWhitelistMode.Whitelist
    }
    var mode by remember { mutableStateOf(initialMode) }
    // The list is seeded only from a non-empty whitelist; for null or empty input it starts empty,
    // so switching to Whitelist from AllAllowed shows no emoji selected.
    val whitelistSelection = remember {
        mutableStateListOf<String>().apply {
            if (!allowedReactions.isNullOrEmpty()) addAll(allowedReactions)
        }
    }

    // Reading mode and the snapshot list here makes the dialog recompose on every toggle in the
    // child section, which keeps canSave current. Whitelist with nothing selected yields
    // emptyList(), the same value Disabled produces.
    val effectiveReactions: List<String>? = when (mode) {
        ReactionWhitelistMode.AllAllowed -> null
        ReactionWhitelistMode.Disabled -> emptyList()
        ReactionWhitelistMode.Whitelist -> whitelistSelection.toList()
    }
    // List equality is element-wise and order-sensitive. For example, with input [A, B], removing
    // A and re-adding it gives [B, A], which is not equal, so this turns true although the set is
    // unchanged. Switching null input to Whitelist with nothing picked gives [] != null, also
    // true.
    val modeChanged = effectiveReactions != allowedReactions

    // Сохранение активно когда заполнено название и что-то реально изменилось
    // (имя, описание или реакции). Пустое описание при пустом initial – не считается изменением.
    val canSave = name.trim().isNotEmpty() && (
        name.trim() != initialName.trim() ||
            description != initialDescription ||
            modeChanged
        )

    // Obtained once in the dialog body and re-provided inside each of the four AlertDialog slots,
    // so every slot's content sees the same values.
    val localeProviders = localePopupProviders()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            CompositionLocalProvider(*localeProviders) {
            // Captures canSave from the current composition; since canSave depends on snapshot
            // state, edits trigger recomposition and refresh the enabled flag.
            val enabled = canSave
            TextButton(
                onClick = {
                    val trimmedName = name.trim()
                    onSave(trimmedName, description)
                    // Реакции шлём только если они реально поменялись – иначе
                    // отправляли бы лишний запрос даже когда
                    // изменилось только имя/описание.
                    if (modeChanged) {
                        // Same mapping as effectiveReactions, evaluated at click time from the
                        // current mode and list, so it reflects the latest selection even if the
                        // lambda was created earlier.
                        val effective: List<String>? = when (mode) {
                            ReactionWhitelistMode.AllAllowed -> null
                            ReactionWhitelistMode.Disabled -> emptyList()
                            ReactionWhitelistMode.Whitelist -> whitelistSelection.toList()
                        }
                        // Runs after onSave, so the caller gets the name/description update before
                        // the reaction update. The dialog does not dismiss itself after either
                        // call.
                        onUpdateAllowedReactions(effective)
                    }
                },
                enabled = enabled,
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)
            ) { Text(stringResource(R.string.group_edit_save)) }
            }
        },
        dismissButton = {
            CompositionLocalProvider(*localeProviders) {
            // Cancel only calls onDismiss; none of the edit callbacks fire, so local edits go
            // nowhere.
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.group_edit_cancel))
            }
            }
        },
        title = {
            CompositionLocalProvider(*localeProviders) {
            // Title uses the theme's primary text colour rather than the dialog default.
            Text(
                text = stringResource(R.string.group_edit_title),
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            }
        },
        text = {
            CompositionLocalProvider(*localeProviders) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Превью аватара с overlay-кнопкой «выбрать файл».
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Gets the live text of the name field, not initialName, and tapping it calls
                    // onPickAvatar, the same callback as the upload button below.
                    Avatar(
                        url = currentAvatarUrl,
                        name = name,
                        size = 56.dp,
                        colors = colors,
                        placeholderEmoji = "👥",
                        onClick = onPickAvatar,
                        showEditOverlay = true
                    )
                    // Column beside the avatar holds the name field and exactly one avatar action
                    // button.
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            singleLine = true,
                            label = {
                                Text(
                                    stringResource(R.string.group_edit_name_label),
                                    fontSize = 12.sp,
                                    color = colors.textHint
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = colors.textPrimary,
                                unfocusedTextColor = colors.textPrimary,
                                focusedLabelColor = colors.accent,
                                unfocusedLabelColor = colors.textHint,
                                focusedBorderColor = colors.accent,
                                unfocusedBorderColor = colors.textHint,
                                cursorColor = colors.accent
                            )
                        )
                        Spacer(Modifier.height(2.dp))
                        // A null or empty URL both count as no avatar and show the upload action;
                        // otherwise the remove action is shown in the error colour. The dialog
                        // never changes currentAvatarUrl itself, so the button only swaps when the
                        // caller passes a new URL.
                        if (currentAvatarUrl.isNullOrEmpty()) {
                            TextButton(
                                onClick = onPickAvatar,
                                colors = ButtonDefaults.textButtonColors(contentColor = colors.accent)
                            ) {
                                Text(stringResource(R.string.avatar_upload), fontSize = 12.sp)
                            }
                        } else {
                            TextButton(
                                onClick = onRemoveAvatar,
                                colors = ButtonDefaults.textButtonColors(contentColor = colors.error)
                            ) {
                                Text(stringResource(R.string.avatar_remove), fontSize = 12.sp)
                            }
                        }
                    }
                }

                // Separates the avatar/name row from the description field.
                Spacer(Modifier.height(12.dp))

                // Поле описания группы. Многострочное, фиксированной высоты
                // (~3 строки), с внутренней прокруткой. Регистр – «Как в предложениях»
                // (autocap на старте + после точки).
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    singleLine = false,
                    minLines = 3,
                    maxLines = 3,
                    label = {
                        Text(
                            stringResource(R.string.group_edit_description_label),
                            fontSize = 12.sp,
                            color = colors.textHint
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.textPrimary,
                        unfocusedTextColor = colors.textPrimary,
                        focusedLabelColor = colors.accent,
                        unfocusedLabelColor = colors.textHint,
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.textHint,
                        cursorColor = colors.accent
                    )
                )

                Spacer(Modifier.height(16.dp))

                // Passes the same SnapshotStateList the dialog reads on save; the section adds and
                // removes entries in it directly.
                ReactionsWhitelistSection(
                    colors = colors,
                    selectedMode = mode,
                    onModeChange = { mode = it },
                    whitelistSelection = whitelistSelection
                )
            }
            }
        },
        containerColor = colors.cardBg
    )
}

/** Секция реакций с тремя режимами и сеткой emoji для whitelist. */
@Composable
internal fun ReactionsWhitelistSection(
    colors: ChatUiColors,
    selectedMode: ReactionWhitelistMode,
    onModeChange: (ReactionWhitelistMode) -> Unit,
    whitelistSelection: SnapshotStateList<String>
) {
    // Local composable closing over selectedMode, onModeChange and colors, so each of the three
    // rows below only needs its mode and label.
    @Composable
    fun ModeRow(
        rowMode: ReactionWhitelistMode,
        label: String
    ) {
        // Both the whole-row click and the RadioButton click call onModeChange with the same mode,
        // so a tap anywhere on the row selects it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onModeChange(rowMode) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selected when the row's mode equals selectedMode; since the parent holds a single
            // mode value, exactly one of the three rows is selected at a time.
            RadioButton(
                selected = selectedMode == rowMode,
                onClick = { onModeChange(rowMode) }
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = label,
                color = colors.textPrimary,
                fontSize = 14.sp
            )
        }
    }

    // Small gap above the section title.
    Spacer(Modifier.height(4.dp))

    // Секция обёрнута в одну полоску с подзаголовком, чтобы пользователь сразу
    // понимал про что речь, и фиксированной высотой на список emoji – под него
    // скроллим, не растягивая диалог.
    Text(
        text = stringResource(R.string.group_edit_reactions_title),
        color = colors.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )

    // Rows appear in the order all, some, off; this order is independent of how the mode is
    // derived from allowedReactions.
    ModeRow(
        rowMode = ReactionWhitelistMode.AllAllowed,
        label = stringResource(R.string.group_edit_reactions_all)
    )
    ModeRow(
        rowMode = ReactionWhitelistMode.Whitelist,
        label = stringResource(R.string.group_edit_reactions_some)
    )
    ModeRow(
        rowMode = ReactionWhitelistMode.Disabled,
        label = stringResource(R.string.group_edit_reactions_off)
    )

    // The hint and grid appear only in Whitelist mode. Switching to another mode keeps
    // whitelistSelection intact, so returning to Whitelist restores the earlier picks, while the
    // other modes ignore the list on save.
    if (selectedMode == ReactionWhitelistMode.Whitelist) {
        Spacer(Modifier.height(8.dp))
        // The string resource is formatted with the current count of selected emoji, which updates
        // as tiles are toggled.
        Text(
            text = stringResource(
                R.string.group_edit_reactions_hint,
                whitelistSelection.size
            ),
            color = colors.textSecondary,
            fontSize = 12.sp
        )
        // Small gap between the hint and the grid.
        Spacer(Modifier.height(4.dp))
        // Сетка emoji – 6 в ряд, максимум 240dp высоты. Вертикальная прокрутка
        // внутри диалога, чтобы не растягивать его за пределы видимой области.
        LazyVerticalGrid(
            columns = GridCells.Fixed(6),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp, max = 240.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Tiles come from allReactionEmojisPublic() with no key, so they are identified by
            // position. An emoji in the initial whitelist that this list lacks stays in
            // whitelistSelection and is saved, but has no tile to deselect it.
            items(
                items = allReactionEmojisPublic()
            ) { emoji ->
                val isSelected = emoji in whitelistSelection
                // aspectRatio(1f) makes each tile square, with its width set by one of the six
                // fixed columns.
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .then(
                            if (isSelected) {
                                // Selected tiles get a translucent accent background at 25% alpha.
                                Modifier.background(colors.accent.copy(alpha = 0.25f))
                            } else {
                                // Unselected tiles get a fainter hint-colour background at 15%
                                // alpha.
                                Modifier.background(colors.textHint.copy(alpha = 0.15f))
                            }
                        )
                        .clickable {
                            // remove drops the first matching entry and add appends to the end, so
                            // the list order follows toggle order. That order feeds the equality
                            // check in the dialog.
                            if (isSelected) whitelistSelection.remove(emoji)
                            else whitelistSelection.add(emoji)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The emoji itself is the tile's only content, drawn centred at 20sp.
                    Text(text = emoji, fontSize = 20.sp)
                }
            }
        }
    }
}
