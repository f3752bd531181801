package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.MusicOff
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.chatMeasure
import ru.selnenor.chat.ui.util.localePopupProviders

@Composable
fun ChatToolbar(
    chatTitle: String,
    roomType: String,
    isArchived: Boolean,
    isPinned: Boolean,
    notificationLevel: String,
    members: List<ChatMember>,
    currentUserId: String,
    colors: ChatUiColors,
    avatarUrl: String? = null,
    typingUserIds: Set<String> = emptySet(),
    selectionMode: Boolean = false,
    selectedCount: Int = 0,
    hasDeletableSelection: Boolean = false,
    onBack: () -> Unit,
    onSearchClick: () -> Unit = {},
    onCall: (String, String, String) -> Unit = { _, _, _ -> },
    onTitleClick: (() -> Unit)? = null,
    onMuteCustomize: () -> Unit = {},
    onMuteTemporary: () -> Unit = {},
    onMuteSoundToggle: () -> Unit = {},
    onMuteForever: () -> Unit = {},
    onUnmute: () -> Unit = {},
    onClearHistory: () -> Unit = {},
    onDeleteChat: () -> Unit = {},
    onDeleteSelected: () -> Unit = {},
    onForwardSelected: () -> Unit = {},
    onClearSelection: () -> Unit = {},
    actionsEnabled: Boolean = true,
    translateEnabled: Boolean = false,
    onTopicClick: () -> Unit = {},
    autoDeleteSeconds: Int? = null,
    onAutoDeleteClick: () -> Unit = {},
    showAutoDelete: Boolean = false,
    onVideoCall: () -> Unit = {},
    showVideoCall: Boolean = false,
    onCopyLink: () -> Unit = {},
    showCopyLink: Boolean = false,
    showCallButton: Boolean = false,
    searchMode: Boolean = false,
    searchQuery: String = "",
    searchResultIndex: Int = -1,
    searchResultCount: Int = 0,
    searchHasMoreResults: Boolean = false,
    isSearching: Boolean = false,
    onNameClick: () -> Unit = {},
    onQueryChange: (String) -> Unit = {},
    onNextResult: () -> Unit = {},
    onPrevResult: () -> Unit = {},
    onCloseSearch: () -> Unit = {},
) {
    // Read before the search-mode return, so this call runs on every composition regardless of
    // mode.
    val popupProviders = localePopupProviders()

    // === Search mode: replace top bar ===
    if (searchMode) {
        ChatSearchToolbar(
            query = searchQuery,
            resultIndex = searchResultIndex,
            resultCount = searchResultCount,
            hasMoreResults = searchHasMoreResults,
            isSearching = isSearching,
            colors = colors,
            onQueryChange = onQueryChange,
            onPrev = onPrevResult,
            onNext = onNextResult,
            onClose = onCloseSearch,
        )
        // Search mode replaces the whole bar and is checked first, so it wins over selection mode.
        return
    }

    val context = LocalContext.current
    // A peer is resolved only when the room has exactly two members; it is the first one whose id
    // differs from the current user. Groups, and lists holding only the current user's id, leave
    // it null.
    val otherMember = if (members.size == 2) members.firstOrNull { it.userId != currentUserId } else null
    val isSavedMessages = roomType == "saved"
    // The overflow menu exists only for private, group and saved rooms, and only while actions are
    // enabled.
    val showMenuBtn = actionsEnabled && (roomType == "private" || roomType == "group" || isSavedMessages)
    // Mute options are limited to private and group rooms. Saved messages never show them.
    val showMuteInMenu = actionsEnabled && (roomType == "private" || roomType == "group")
    val currentMember = members.firstOrNull { it.userId == currentUserId }
    // The member's own mute state wins. Without it, any notificationLevel other than "all" (an
    // empty string included) is treated as SoundOff.
    val currentMuteState = currentMember?.muteState
        ?: if (notificationLevel != "all") ChatMuteState.SoundOff else ChatMuteState.AllOn

    // Selection mode swaps the title and actions for a counter. Forward is always offered, and
    // Delete only when the caller reports a deletable selection.
    if (selectionMode) {
        // === Selection mode ===
        Surface(
            modifier = Modifier.fillMaxWidth().height(52.dp).chatMeasure("toolbar"),
            color = colors.surfaceVariant,
            tonalElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(start = 4.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClearSelection, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = colors.textPrimary)
                }
                // The count is shown as given, with no upper bound or formatting.
                Text(
                    text = selectedCount.toString(),
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                )
                IconButton(onClick = onForwardSelected, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, tint = colors.textPrimary)
                }
                // Without a deletable item in the selection, the Delete button is left out
                // entirely, not just disabled.
                if (hasDeletableSelection) {
                    IconButton(onClick = onDeleteSelected, modifier = Modifier.size(40.dp)) {
                        Icon(Icons.Default.Delete, contentDescription = null, tint = colors.error)
                    }
                }
            }
        }
    } else {
        // === Normal toolbar ===
        var showMenu by remember { mutableStateOf(false) }

        // Call and video buttons need a two-member private room whose other member exists and is
        // not a bot. Saved-messages rooms never qualify because their roomType is "saved".
        val isPrivateWithoutSaved = roomType == "private" && !isSavedMessages && members.size == 2 && otherMember != null && !otherMember.isBot
        // showMuteInMenu is only true when showMenuBtn is, so the overflow button shows for
        // private, group and saved rooms whenever actions are enabled.
        val hasMenu = showMenuBtn || showMuteInMenu

        Surface(
            modifier = Modifier.fillMaxWidth().chatMeasure("toolbar"),
            color = Color.Transparent,
        ) {
            // Both flags are reset together on dismiss, so reopening the menu always starts at the
            // root items, not the submenu.
            var showMuteSubmenu by remember { mutableStateOf(false) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(start = 4.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = colors.textPrimary)
                }

                // Title block; clickable only when a title handler is given
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 6.dp)
                        .clickable(enabled = onTitleClick != null) { onTitleClick?.invoke() },
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f, fill = false) lets a long title shrink and ellipsize while
                        // the pin and archive icons stay right after it. A short title is not
                        // stretched, so the icons are not pushed to the row end.
                        Text(
                            text = chatTitle,
                            color = colors.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (isPinned) {
                            Icon(
                                Icons.Default.PushPin,
                                contentDescription = null,
                                modifier = Modifier.padding(start = 4.dp).size(14.dp),
                                tint = colors.textSecondary,
                            )
                        }
                        if (isArchived) {
                            Icon(
                                Icons.Default.Archive,
                                contentDescription = null,
                                modifier = Modifier.padding(start = 4.dp).size(14.dp),
                                tint = colors.textSecondary,
                            )
                        }
                    }
                    // The current user's own typing is ignored. The typing marker takes precedence
                    // over the auto-delete label, so only one subtitle line is shown.
                    val someoneTyping = typingUserIds.any { it != currentUserId }
                    if (someoneTyping) {
                        Text(text = "…", color = colors.primary, fontSize = 13.sp)
                    } else if (showAutoDelete && autoDeleteSeconds != null) {
                        Text(
                            text = autoDeleteLabel(context, autoDeleteSeconds),
                            color = colors.textSecondary,
                            fontSize = 13.sp,
                            maxLines = 1,
                        )
                    }
                }

                // onCall receives the peer's id, the chat title and the avatar URL, or an empty
                // string when there is none. Nothing is called if otherMember is null.
                if (showCallButton && isPrivateWithoutSaved) {
                    IconButton(
                        onClick = { otherMember?.let { onCall(it.userId, chatTitle, avatarUrl.orEmpty()) } },
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(Icons.Default.Call, contentDescription = null, tint = colors.textPrimary)
                    }
                }
                if (showVideoCall && isPrivateWithoutSaved) {
                    IconButton(onClick = onVideoCall, modifier = Modifier.size(40.dp)) {
                        Icon(Icons.Default.Videocam, contentDescription = null, tint = colors.textPrimary)
                    }
                }
                IconButton(onClick = onSearchClick, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Default.Search, contentDescription = null, tint = colors.textPrimary)
                }

                if (hasMenu) {
                    Box {
                        IconButton(onClick = { showMenu = true }, modifier = Modifier.size(40.dp)) {
                            Icon(Icons.Default.MoreVert, contentDescription = null, tint = colors.textPrimary)
                        }
                        // The dropdown content is composed with the values from popupProviders.
                        CompositionLocalProvider(*popupProviders) {
                            DropdownMenu(
                                expanded = showMenu,
                                onDismissRequest = {
                                    showMenu = false
                                    showMuteSubmenu = false
                                },
                            ) {
                                // The mute submenu replaces the root items inside the same
                                // dropdown instead of opening a second popup. Each action clears
                                // both flags before calling its handler, so the menu is already
                                // closed when the callback runs.
                                if (showMuteSubmenu) {
                                    MuteSubmenu(
                                        state = currentMuteState,
                                        colors = colors,
                                        onBack = { showMuteSubmenu = false },
                                        onToggleSound = {
                                            showMenu = false
                                            showMuteSubmenu = false
                                            onMuteSoundToggle()
                                        },
                                        onTemporary = {
                                            showMenu = false
                                            showMuteSubmenu = false
                                            onMuteTemporary()
                                        },
                                        onCustomize = {
                                            showMenu = false
                                            showMuteSubmenu = false
                                            onMuteCustomize()
                                        },
                                        onForever = {
                                            showMenu = false
                                            showMuteSubmenu = false
                                            onMuteForever()
                                        },
                                    )
                                } else {
                                    if (showMuteInMenu) {
                                        MuteRootRow(
                                            state = currentMuteState,
                                            colors = colors,
                                            onClick = { showMuteSubmenu = true },
                                        )
                                    }
                                    // The auto-delete item is shown even when autoDeleteSeconds is
                                    // null, and then reads as off. The subtitle under the title
                                    // needs a non-null value.
                                    if (showAutoDelete) {
                                        DropdownMenuItem(
                                            text = {
                                                Text(autoDeleteLabel(context, autoDeleteSeconds), color = colors.textPrimary)
                                            },
                                            leadingIcon = {
                                                Icon(Icons.Default.Timer, contentDescription = null, tint = colors.textPrimary)
                                            },
                                            onClick = {
                                                showMenu = false
                                                onAutoDeleteClick()
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatSearchToolbar(
    query: String,
    resultIndex: Int,
    resultCount: Int,
    hasMoreResults: Boolean,
    isSearching: Boolean,
    colors: ChatUiColors,
    onQueryChange: (String) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Runs once when the search bar enters composition. requestFocus throws if the requester is
    // not yet attached to a focus target. The catch lets search work without auto-focus or the
    // keyboard rather than crash.
    LaunchedEffect(Unit) {
        try {
            focusRequester.requestFocus()
            keyboard?.show()
        } catch (_: Exception) {
        }
    }

    // resultIndex is zero-based and -1 means no current result. With 3 results, index 0 disables
    // Prev and index 2 disables Next. The IME Search action calls onNext directly, without
    // checking canNext.
    val canPrev = resultCount > 0 && resultIndex > 0
    val canNext = resultCount > 0 && resultIndex >= 0 && resultIndex < resultCount - 1

    Surface(
        modifier = Modifier.fillMaxWidth().height(52.dp).chatMeasure("toolbar"),
        color = colors.surfaceVariant,
        tonalElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(start = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Close button (← arrow)
            IconButton(onClick = onClose, modifier = Modifier.size(40.dp)) {
                // The arrow is drawn in raw pixels, not dp: 6 px each side of centre, with 5 px
                // diagonals. It does not scale with screen density inside the 18.dp canvas.
                Canvas(Modifier.size(18.dp)) {
                    val cx = size.width / 2f; val cy = size.height / 2f
                    val stroke = 2f
                    drawLine(colors.textPrimary, Offset(cx - 6f, cy), Offset(cx + 6f, cy), stroke, StrokeCap.Round)
                    drawLine(colors.textPrimary, Offset(cx - 6f, cy), Offset(cx - 1f, cy - 5f), stroke, StrokeCap.Round)
                    drawLine(colors.textPrimary, Offset(cx - 6f, cy), Offset(cx - 1f, cy + 5f), stroke, StrokeCap.Round)
                }
            }

            // Search input
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f).padding(horizontal = 6.dp).focusRequester(focusRequester),
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onNext() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.primary),
                decorationBox = { innerTextField ->
                    Box {
                        // The placeholder sits under the input only while the query is empty.
                        // innerTextField is drawn after it so the cursor and text stay on top.
                        if (query.isEmpty()) {
                            Text(
                                text = "Поиск",
                                color = colors.textSecondary,
                                fontSize = 16.sp,
                            )
                        }
                        innerTextField()
                    }
                },
            )
            // Result label
            if (query.isNotBlank()) {
                // Shown only for a non-blank query. While searching it shows "…". Index 1 of 5
                // reads "2/5", or "2/5+" when more results may follow. With no results it shows
                // "0".
                val label = when {
                    isSearching -> "…"
                    resultCount > 0 -> "${resultIndex + 1}/$resultCount${if (hasMoreResults) "+" else ""}"
                    else -> "0"
                }
                Text(
                    text = label,
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }

            // Previous
            IconButton(onClick = onPrev, modifier = Modifier.size(40.dp), enabled = canPrev) {
                Canvas(Modifier.size(18.dp)) {
                    val cx = size.width / 2f; val cy = size.height / 2f
                    // These glyphs are drawn on a Canvas, so they do not pick up the disabled tint
                    // from IconButton. Disabled state is shown by drawing at 30% alpha.
                    val alpha = if (canPrev) 1f else 0.3f
                    val stroke = 2f
                    drawLine(colors.textPrimary.copy(alpha = alpha), Offset(cx, cy + 5f), Offset(cx, cy - 5f), stroke, StrokeCap.Round)
                    drawLine(colors.textPrimary.copy(alpha = alpha), Offset(cx - 5f, cy), Offset(cx, cy - 5f), stroke, StrokeCap.Round)
                    drawLine(colors.textPrimary.copy(alpha = alpha), Offset(cx + 5f, cy), Offset(cx, cy - 5f), stroke, StrokeCap.Round)
                }
            }

            // Next
            IconButton(onClick = onNext, modifier = Modifier.size(40.dp), enabled = canNext) {
                Canvas(Modifier.size(18.dp)) {
                    val cx = size.width / 2f; val cy = size.height / 2f
                    val alpha = if (canNext) 1f else 0.3f
                    val stroke = 2f
                    drawLine(colors.textPrimary.copy(alpha = alpha), Offset(cx, cy - 5f), Offset(cx, cy + 5f), stroke, StrokeCap.Round)
                    drawLine(colors.textPrimary.copy(alpha = alpha), Offset(cx - 5f, cy), Offset(cx, cy + 5f), stroke, StrokeCap.Round)
                    drawLine(colors.textPrimary.copy(alpha = alpha), Offset(cx + 5f, cy), Offset(cx, cy + 5f), stroke, StrokeCap.Round)
                }
            }
        }
    }
}

/**
 * null and 0 both mean off. Exactly 1, 7 and 30 days get their own strings. Any other value is
 * whole days by integer division, so 172800 gives 2 and 3600 gives 0.
 */
fun autoDeleteLabel(context: android.content.Context, seconds: Int?): String = when {
    seconds == null || seconds == 0 -> context.getString(R.string.chat_autodelete_off)
    seconds == 86400 -> context.getString(R.string.chat_autodelete_1day)
    seconds == 604800 -> context.getString(R.string.chat_autodelete_7days)
    seconds == 2592000 -> context.getString(R.string.chat_autodelete_30days)
    else -> context.getString(R.string.chat_autodelete_days_short, seconds / 86400)
}

@Composable
internal fun MuteRootRow(state: ChatMuteState, colors: ChatUiColors, onClick: () -> Unit) {
    // Any state other than AllOn shows the muted icon.
    val isOn = state == ChatMuteState.AllOn
    val icon = if (isOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.Default.VolumeOff
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_menu_notifications), color = colors.textPrimary) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = colors.textPrimary) },
        trailingIcon = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.textSecondary)
        },
        onClick = onClick,
    )
}

@Composable
internal fun MuteSubmenu(
    state: ChatMuteState,
    colors: ChatUiColors,
    onBack: () -> Unit,
    onToggleSound: () -> Unit,
    onTemporary: () -> Unit,
    onCustomize: () -> Unit,
    onForever: () -> Unit,
) {
    // The toggle text and icon follow isOn: in AllOn it offers turning sound off, otherwise
    // turning it back on.
    val isOn = state == ChatMuteState.AllOn
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_action_back), color = colors.textPrimary) },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = colors.textPrimary) },
        onClick = onBack,
    )
    DropdownMenuItem(
        text = {
            Text(
                stringResource(if (isOn) R.string.chat_mute_sound_off else R.string.chat_mute_sound_on),
                color = colors.textPrimary,
            )
        },
        leadingIcon = {
            Icon(
                if (isOn) Icons.Default.MusicOff else Icons.Default.MusicNote,
                contentDescription = null,
                tint = colors.textPrimary,
            )
        },
        onClick = onToggleSound,
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_mute_temporary), color = colors.textPrimary) },
        leadingIcon = { Icon(Icons.Default.Timer, contentDescription = null, tint = colors.textPrimary) },
        onClick = onTemporary,
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_mute_customize), color = colors.textPrimary) },
        leadingIcon = { Icon(Icons.Default.Tune, contentDescription = null, tint = colors.textPrimary) },
        onClick = onCustomize,
    )
    // The forever option uses the error colour for both text and icon.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_mute_forever), color = colors.error) },
        leadingIcon = { Icon(Icons.Default.NotificationsOff, contentDescription = null, tint = colors.error) },
        onClick = onForever,
    )
}
