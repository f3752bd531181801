/*
 * Renders a stateless Compose screen for building a group chat: a name field, a strip of chosen
 * people, a search card and sectioned participant lists. Everything it shows comes from
 * CreateGroupUiState, and every user action is reported through a callback. Its only local work is
 * remembered derived lists: the family, contact and chat-history lists are filtered locally by the
 * query, and remote search hits are shown only when their userId is absent from those three lists.
 * When the state carries a createdRoom, an effect reports it and then calls the consume callback.
 * ParticipantSelectItem and ParticipantSectionHeader are internal and drawn for every row and
 * header, while private helpers build the search card and map error values to localized text.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.viewmodel.CreateGroupError
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipantSource
import ru.selnenor.chat.core.viewmodel.CreateGroupUiState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.CreateGroupColors
import ru.selnenor.chat.ui.util.createGroupRoleLabel
import ru.selnenor.chat.ui.util.userSearchErrorText

/**
 * Chooses the content area in a fixed order: a spinner while isLoading, an empty-state panel when
 * nothing is known and no search has run, and otherwise the sectioned list. Group name, query and
 * selection are never held locally; each edit is only forwarded, so the UI changes once the caller
 * updates the state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateGroupScreen(
    state: CreateGroupUiState,
    colors: CreateGroupColors,
    onBack: () -> Unit,
    onGroupNameChange: (String) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onToggleSelection: (CreateGroupParticipant) -> Unit,
    onCreate: () -> Unit,
    onGroupCreated: (groupId: String, groupName: String) -> Unit,
    onCreatedRoomConsumed: () -> Unit,
    emptyHint: String? = null,
) {
    // selected feeds only the chip strip, while selectedIdSet decides the checked flag of every
    // list row, so a row's look depends on the id set and not on the selected list.
    val selected = state.selectedParticipants
    val selectedIdSet = state.selectedIds
    // True when at least one base list has an entry; search results are not counted here, which is
    // why the empty-state branch also checks searchParticipants.
    val hasAnyParticipants = !(state.familyParticipants.isEmpty() && state.contactParticipants.isEmpty() && state.chatParticipants.isEmpty())

    // Apply query filter
    val filteredFamily = remember(state.familyParticipants, state.searchQuery) {
        // Recomputed only when the list or the query changes; for example, query "an" keeps a
        // participant titled "Anna" and drops one titled "Oleg".
        filterParticipantsByQuery(state.familyParticipants, state.searchQuery)
    }
    val filteredContacts = remember(state.contactParticipants, state.searchQuery) {
        filterParticipantsByQuery(state.contactParticipants, state.searchQuery)
    }
    val filteredChat = remember(state.chatParticipants, state.searchQuery) {
        filterParticipantsByQuery(state.chatParticipants, state.searchQuery)
    }
    // False when the query hides every base entry or all three lists are empty; together with
    // hasSearched it selects the "nothing matched" message.
    val hasQueryFiltered = filteredFamily.isNotEmpty() || filteredContacts.isNotEmpty() || filteredChat.isNotEmpty()

    // Search results not already in base lists
    val uniqueSearch = remember(
        state.searchParticipants,
        state.familyParticipants,
        state.contactParticipants,
        state.chatParticipants,
    ) {
        // The id set is built from the unfiltered base lists, so a search hit already present in
        // family, contacts or chats is dropped even when the query hides it in its own section.
        // For example, user "u1" in both contacts and results appears only under contacts.
        val baseIds = (state.familyParticipants + state.contactParticipants + state.chatParticipants).map { it.userId }.toSet()
        // Keeps the order of the search results and removes only ids found in the base lists.
        state.searchParticipants.filter { it.userId !in baseIds }
    }

    // Handle created room
    LaunchedEffect(state.createdRoom) {
        // Keyed on createdRoom, so this runs once per new value. The room is reported before
        // consume is called; if consuming sets createdRoom to null, the effect restarts with null
        // and does nothing.
        state.createdRoom?.let { room ->
            onGroupCreated(room.id, room.name)
            onCreatedRoomConsumed()
        }
    }

    // Children stack top to bottom: app bar, name card, chosen strip, section label, search card,
    // optional error, then the content area filling the remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(colors.backgroundTop, colors.backgroundBottom)
                )
            ),
    ) {
        TopAppBar(
            title = {
                Text(
                    text = stringResource(R.string.chat_create_group_title),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                )
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = null,
                        tint = colors.textPrimary,
                    )
                }
            },
            actions = {
                TextButton(
                    onClick = onCreate,
                    enabled = !state.isCreating,
                ) {
                    // The button is disabled only while isCreating; an empty name or an empty
                    // selection is not blocked here and shows up as a CreateGroupError in
                    // state.error instead.
                    Text(
                        text = stringResource(R.string.chat_create_group_button),
                        color = if (state.isCreating) colors.textSecondary else colors.accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            ),
        )

        // Аватар группы + поле названия.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .background(colors.cardBg, RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed group avatar: a gradient circle with a group icon, unaffected by the typed
                // name.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(
                            Brush.linearGradient(listOf(colors.accent, Color(0xFF2196F3))),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Group,
                        contentDescription = null,
                        tint = colors.textOnAccent,
                        modifier = Modifier.size(24.dp),
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                // Bound to state.groupName with no local copy, so a typed character appears only
                // after onGroupNameChange leads to new state.
                BasicTextField(
                    value = state.groupName,
                    onValueChange = onGroupNameChange,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = colors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(colors.accent),
                    decorationBox = { innerTextField ->
                        Box {
                            // The hint is drawn only while the name is empty. It sits in the same
                            // Box as the inner field, so the caret overlays the hint's start.
                            if (state.groupName.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.chat_create_group_name_hint),
                                    color = colors.textSecondary,
                                    fontSize = 18.sp,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }
        }

        // Строка выбранных участников.
        AnimatedVisibility(
            visible = selected.isNotEmpty(),
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // Wrapped in AnimatedVisibility, so the block fades and expands in when the first
            // person is chosen and collapses when the last one is removed.
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // The count string receives selected.size as its format argument.
                Text(
                    text = stringResource(R.string.chat_create_group_selected_count, selected.size),
                    color = colors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(8.dp))
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip is drawn as selected, so tapping it asks the caller to toggle that
                    // person off. Keys are userIds, and a lazy list rejects duplicate keys.
                    items(selected, key = { it.userId }) { p ->
                        ParticipantSelectItem(
                            participant = p,
                            selected = true,
                            colors = colors,
                            onClick = { onToggleSelection(p) },
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = stringResource(R.string.chat_create_group_select_participants),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = colors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // Поиск участников.
        GroupSearchCard(
            colors = colors,
            query = state.searchQuery,
            isSearching = state.isSearching,
            onQueryChange = onSearchQueryChange,
            onSearch = onSearch,
        )

        // Shown only while state.error is set; the wording comes from createGroupErrorText.
        state.error?.let { error ->
            Text(
                text = createGroupErrorText(error),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = colors.error,
                fontSize = 13.sp,
            )
        }

        // Loading wins over every other branch, even when lists or search results are already
        // present.
        if (state.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = colors.accent)
            }
        } else if (!hasAnyParticipants && state.searchParticipants.isEmpty() && !state.hasSearched) {
            // Reached only when all three base lists and the search results are empty and no
            // search has run. After any search, even an empty one, the list branch runs so the
            // search message can appear.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Default.PersonOff,
                        contentDescription = null,
                        tint = colors.textSecondary,
                        modifier = Modifier.size(48.dp),
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.chat_create_group_no_participants),
                        color = colors.textSecondary,
                        fontSize = 15.sp,
                    )
                    // An optional extra line supplied by the caller; it is omitted when emptyHint
                    // is null.
                    emptyHint?.let {
                        Text(
                            text = it,
                            color = colors.textHint,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        } else {
            // Секции: результаты поиска, семья, контакты, история чатов.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // All keys in this LazyColumn must differ across sections; search rows cannot
                // clash with base rows because uniqueSearch has already dropped base ids.
                if (uniqueSearch.isNotEmpty()) {
                    item {
                        ParticipantSectionHeader(
                            colors = colors,
                            text = stringResource(R.string.chat_create_group_search_title),
                        )
                    }
                    items(uniqueSearch, key = { it.userId }) { p ->
                        ParticipantSelectItem(
                            participant = p,
                            selected = p.userId in selectedIdSet,
                            colors = colors,
                            onClick = { onToggleSelection(p) },
                        )
                    }
                } else if (state.searchError != null || (state.hasSearched && !hasQueryFiltered)) {
                    // Used only when there are no unique search results. It shows the search error
                    // if one is set, or otherwise the "nothing matched" text after a search whose
                    // query hides every base entry. For example, a search that returns only people
                    // already in contacts still shows no message while a contact matches the
                    // query.
                    item {
                        // userSearchErrorText is preferred whenever searchError is set; the fixed
                        // fallback string is used only when it is null.
                        Text(
                            text = state.searchError?.let { userSearchErrorText(it) } ?: stringResource(R.string.chat_create_group_empty_filtered),
                            color = colors.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }

                // A header is emitted only together with at least one row. Checked state comes
                // from selectedIdSet, so a person looks selected in every section that lists them.
                if (filteredFamily.isNotEmpty()) {
                    item {
                        ParticipantSectionHeader(
                            colors = colors,
                            text = stringResource(R.string.chat_create_group_section_family),
                        )
                    }
                    items(filteredFamily, key = { it.userId }) { p ->
                        ParticipantSelectItem(
                            participant = p,
                            selected = p.userId in selectedIdSet,
                            colors = colors,
                            onClick = { onToggleSelection(p) },
                        )
                    }
                }

                // Same pattern as the family section, applied to query-filtered contacts.
                if (filteredContacts.isNotEmpty()) {
                    item {
                        ParticipantSectionHeader(
                            colors = colors,
                            text = stringResource(R.string.chat_create_group_section_contacts),
                        )
                    }
                    items(filteredContacts, key = { it.userId }) { p ->
                        ParticipantSelectItem(
                            participant = p,
                            selected = p.userId in selectedIdSet,
                            colors = colors,
                            onClick = { onToggleSelection(p) },
                        )
                    }
                }

                // Same pattern for people from chat history; this section always comes last.
                if (filteredChat.isNotEmpty()) {
                    item {
                        ParticipantSectionHeader(
                            colors = colors,
                            text = stringResource(R.string.chat_create_group_section_chat),
                        )
                    }
                    items(filteredChat, key = { it.userId }) { p ->
                        ParticipantSelectItem(
                            participant = p,
                            selected = p.userId in selectedIdSet,
                            colors = colors,
                            onClick = { onToggleSelection(p) },
                        )
                    }
                }
            }
        }
    }
}

/** Заголовок секции участников. */
@Composable
internal fun ParticipantSectionHeader(colors: CreateGroupColors, text: String) {
    // Start and end padding are zero because the LazyColumn's content padding already supplies the
    // horizontal inset.
    Text(
        text = text,
        modifier = Modifier.padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 2.dp),
        color = colors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Фильтрация по запросу (по имени и подзаголовку, без учёта регистра). */
private fun filterParticipantsByQuery(participants: List<CreateGroupParticipant>, query: String): List<CreateGroupParticipant> {
    // A query that is empty or only whitespace returns the input list unfiltered. A non-blank
    // query is not trimmed, so " ann" matches only text that contains that leading space.
    if (query.isBlank()) return participants
    // Case-insensitive substring match on either title or subtitle; for example, "iv" matches the
    // title "Ivan" and also a subtitle containing "Iv".
    return participants.filter {
        it.title.contains(query, ignoreCase = true) ||
            it.subtitle.contains(query, ignoreCase = true)
    }
}

/** Карточка поиска участников. */
@Composable
private fun GroupSearchCard(
    colors: CreateGroupColors,
    query: String,
    isSearching: Boolean,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    // Editing the query only calls onQueryChange, and a remote search starts only through the
    // keyboard's Search action or the button, both of which call onSearch.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = colors.cardBg,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.chat_create_group_search_title),
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.chat_create_group_search_desc),
                color = colors.textSecondary,
                fontSize = 12.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The "@" prefix is decoration drawn by the field; it is not part of the value
                // passed to onQueryChange.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.textPrimary,
                        unfocusedTextColor = colors.textPrimary,
                        cursorColor = colors.accent,
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.divider,
                    ),
                    shape = RoundedCornerShape(14.dp),
                    placeholder = { Text(stringResource(R.string.chat_create_group_search_hint)) },
                    prefix = { Text("@", color = colors.textSecondary) },
                )
                // Only this button checks isSearching; the keyboard Search action above calls
                // onSearch without that check.
                TextButton(
                    onClick = onSearch,
                    enabled = !isSearching,
                ) {
                    Text(
                        text = stringResource(R.string.chat_create_group_search_button),
                        color = if (isSearching) colors.textSecondary else colors.accent,
                    )
                }
            }
        }
    }
}

/** Локализованный текст ошибки создания группы. */
@Composable
private fun createGroupErrorText(error: CreateGroupError): String = when (error) {
    // Used as an expression, this when must be exhaustive, so these branches cover every
    // CreateGroupError subtype and a new subtype stops compilation here. For both failure cases, a
    // server message is shown as-is when present, with a local string as the fallback.
    CreateGroupError.NameRequired -> stringResource(R.string.chat_create_group_err_name_required)
    CreateGroupError.ParticipantRequired -> stringResource(R.string.chat_create_group_err_no_participants)
    is CreateGroupError.CreateFailed -> error.serverMessage ?: stringResource(R.string.chat_create_group_err_create_failed)
    is CreateGroupError.LoadFailed -> error.serverMessage ?: stringResource(R.string.chat_create_group_err_load_failed)
}

/** Строка участника с аватаром, ролью и чекбоксом выбора. */
@Composable
internal fun ParticipantSelectItem(
    colors: CreateGroupColors,
    participant: CreateGroupParticipant,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The Context is read because createGroupRoleLabel takes one instead of resolving strings
    // through stringResource.
    val context = LocalContext.current
    // The border animates between the accent colour and transparent whenever selected flips; the
    // label only names the animation for tooling.
    val borderColor = animateColorAsState(
        if (selected) colors.accent else Color.Transparent,
        label = "createGroupBorder",
    ).value
    // When selected, the background becomes the accent colour at 12% alpha; otherwise it uses the
    // plain card colour.
    val bgColor = animateColorAsState(
        if (selected) colors.accent.copy(alpha = 0.12f) else colors.cardBg,
        label = "createGroupBackground",
    ).value
    // Modifier order matters: clipping before background rounds the fill, and clickable comes
    // before padding so the whole card, padding included, is the touch target, with the ripple
    // clipped to the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(bgColor)
            .border(1.5.dp, borderColor, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Avatar
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(
                    if (selected) Brush.linearGradient(listOf(colors.accent, Color(0xFF2196F3)))
                    else if (participant.source == CreateGroupParticipantSource.FAMILY)
                        Brush.linearGradient(listOf(Color(0xFF6366F1), Color(0xFF8B5CF6)))
                    else
                        Brush.linearGradient(listOf(Color(0xFF0F766E), Color(0xFF14B8A6))),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar gradient is chosen in this order: selected first, then FAMILY, and every
            // other source shares the third gradient. Its content is a check mark when selected
            // and an initial otherwise.
            if (selected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = colors.textOnAccent,
                    modifier = Modifier.size(22.dp),
                )
            } else {
                // Uses the title's first character in upper case; an empty title yields "?". For
                // example, "anna" gives "A".
                Text(
                    text = participant.title.firstOrNull()?.uppercase() ?: "?",
                    color = colors.textOnAccent,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // Card content
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title and subtitle are shown unchanged; the same two fields are what
            // filterParticipantsByQuery searches.
            Text(
                text = participant.title,
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = participant.subtitle,
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The 999.dp radius turns the badge into a pill. Its tint follows source: FAMILY uses
            // accent at 16%, SEARCH uses searchBadge at 14%, and every other source uses
            // contactBadge at 14%.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = if (participant.source == CreateGroupParticipantSource.FAMILY)
                    colors.accent.copy(alpha = 0.16f)
                else if (participant.source == CreateGroupParticipantSource.SEARCH)
                    colors.searchBadge.copy(alpha = 0.14f)
                else
                    colors.contactBadge.copy(alpha = 0.14f),
            ) {
                // The label comes from createGroupRoleLabel using source, role and context, and
                // its colour follows the same three-way split as the badge background.
                Text(
                    text = createGroupRoleLabel(participant.source, participant.role, context),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = when (participant.source) {
                        CreateGroupParticipantSource.FAMILY -> colors.accent
                        CreateGroupParticipantSource.SEARCH -> colors.searchBadge
                        else -> colors.contactBadge
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // The checkbox ignores the new boolean and calls the row's onClick, so toggling stays with
        // onToggleSelection and checked only mirrors the selected argument.
        Checkbox(
            checked = selected,
            onCheckedChange = { onClick() },
            colors = CheckboxDefaults.colors(
                checkedColor = colors.accent,
                uncheckedColor = colors.textSecondary,
                checkmarkColor = colors.textOnAccent,
            ),
        )
    }
}
