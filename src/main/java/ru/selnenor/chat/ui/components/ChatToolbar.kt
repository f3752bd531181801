/*
 * Renders the conversation's top bar in one of three exclusive modes, checked in order: search,
 * then message selection, then the normal bar. ChatToolbar keeps no data of its own except the
 * overflow-menu expanded flag. Query text, result positions and selection counts all come from the
 * caller, and every user action goes back out through a callback. In normal mode it works out the
 * private-room peer, the mute state and whether the overflow menu is allowed, then hands these to
 * ChatToolbarContent. autoDeleteLabel turns a timer length into text, and MuteRootRow and
 * MuteSubmenu build the notification rows of a dropdown menu, where only ChatMuteState.AllOn
 * counts as on.
 */
package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.MusicOff
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.chatMeasure
import ru.selnenor.chat.ui.util.localePopupProviders

/**
 * Top bar of the conversation. Search mode replaces it with the search field; selection mode
 * with the selection counter and its forward / delete actions. Otherwise it is three pills: back,
 * the title (avatar, name, status; a tap goes to [onTitleClick]) and the actions (call, group
 * call, auto-delete timer and the overflow menu).
 *
 * The overflow menu is offered for private, group and saved rooms while [allowRoomMutations];
 * the notification state shown there is the current member's own, or derived from
 * [notificationLevel] when the member is not listed.
 */
@Composable
fun ChatToolbar(
    chatTitle: String,
    roomType: String,
    isLoading: Boolean,
    isOffline: Boolean,
    notificationLevel: String,
    members: List<ChatMember>,
    currentUserId: String,
    colors: ChatUiColors,
    avatarUrl: String? = null,
    typingUsers: Set<String> = emptySet(),
    selectionMode: Boolean = false,
    selectedCount: Int = 0,
    isDeletingMessages: Boolean = false,
    onBack: () -> Unit,
    onTitleClick: () -> Unit = {},
    onCall: (calleeId: String, calleeName: String, callType: String) -> Unit = { _, _, _ -> },
    onStartGroupCall: (() -> Unit)? = null,
    onMuteDialog: () -> Unit = {},
    onMuteTimedDialog: () -> Unit = {},
    onMuteSound: () -> Unit = {},
    onMuteForever: () -> Unit = {},
    onUnmute: () -> Unit = {},
    onClearDialog: () -> Unit = {},
    onDeleteRoomDialog: () -> Unit = {},
    onDeleteMessages: () -> Unit = {},
    onForwardMessages: () -> Unit = {},
    onClearSelection: () -> Unit = {},
    allowRoomMutations: Boolean = true,
    translateAllActive: Boolean = false,
    onToggleTranslateAll: () -> Unit = {},
    autoDeleteTtlSeconds: Int? = null,
    onAutoDeleteDialog: () -> Unit = {},
    showAutoDeleteOption: Boolean = false,
    onWallpaperOption: () -> Unit = {},
    showWallpaperOption: Boolean = false,
    onCreateShortcut: () -> Unit = {},
    showShortcutOption: Boolean = false,
    showSearch: Boolean = false,
    searchActive: Boolean = false,
    searchQuery: String = "",
    searchResultIndex: Int = -1,
    searchResultCount: Int = 0,
    searchHasMoreResults: Boolean = false,
    isSearching: Boolean = false,
    onOpenSearch: () -> Unit = {},
    onSearchQueryChange: (String) -> Unit = {},
    onSearchNext: () -> Unit = {},
    onSearchPrev: () -> Unit = {},
    onCloseSearch: () -> Unit = {},
) {
    // Read before the mode returns, so the menu gets the caller's locale in every mode.
    val popupProviders = localePopupProviders()
    // Search takes priority over selection: when both flags are set, the search bar is shown and
    // the selection state is ignored until search closes.
    if (searchActive) {
        ChatSearchToolbar(
            query = searchQuery,
            resultIndex = searchResultIndex,
            resultCount = searchResultCount,
            hasMoreResults = searchHasMoreResults,
            isSearching = isSearching,
            colors = colors,
            onQueryChange = onSearchQueryChange,
            onPrev = onSearchPrev,
            onNext = onSearchNext,
            onClose = onCloseSearch,
        )
        // Returning early means no member lookup and no mute derivation run while search is open.
        return
    }
    if (selectionMode) {
        // Selection mode uses the same 52 dp height and "toolbar" measure tag as the search bar,
        // so switching between these two modes does not change the bar's height.
        Surface(
            modifier = Modifier.fillMaxWidth().height(52.dp).chatMeasure("toolbar"),
            color = colors.surfaceVariant,
            tonalElevation = 2.dp,
        ) {
            // selectedCount is passed through unchecked, so selection mode is shown even when the
            // count is 0.
            ChatToolbarSelectionContent(
                selectionCount = selectedCount,
                colors = colors,
                isDeletingMessages = isDeletingMessages,
                onClearSelection = onClearSelection,
                onForwardMessages = onForwardMessages,
                onDeleteMessages = onDeleteMessages,
            )
        }
        return
    }
    val context = LocalContext.current
    // Only the exact string "saved" marks the saved-messages room; this is one of the three room
    // types that allow the overflow menu.
    val isSavedMessages = roomType == "saved"
    // The peer of a private room is the first member that is neither the current user nor a bot.
    val otherMember = if (roomType == "private") {
        members.firstOrNull { it.userId != currentUserId && !it.isBot }
    } else {
        // Group and saved rooms get no peer, so the call buttons below stay hidden for them.
        null
    }
    // The current member's own muteState always wins; notificationLevel is used only when the
    // current user is missing from members. In that fallback, level "all" gives AllOn and any
    // other string gives SoundOff, so the fallback never produces any other muted state.
    val muteState = members.firstOrNull { it.userId == currentUserId }?.muteState
        ?: if (notificationLevel != "all") ChatMuteState.SoundOff else ChatMuteState.AllOn
    // A room of any other type, or any room while allowRoomMutations is false, gets no overflow
    // menu; the same flag is also passed below as both canClearRoom and canDeleteRoom.
    val showOverflow = allowRoomMutations && (roomType == "private" || roomType == "group" || isSavedMessages)
    // Owned here so the menu closes when the bar leaves composition, e.g. on entering search.
    val overflowExpanded = remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth().chatMeasure("toolbar")) {
        // showCallButtons needs a non-null otherMember, so it can be true only for a private room
        // with a non-bot member other than the current user. onTitleClick is passed on as
        // onShowMembers.
        ChatToolbarContent(
            colors = colors,
            onBack = onBack,
            onShowMembers = onTitleClick,
            roomType = roomType,
            chatTitle = chatTitle,
            avatarUrl = avatarUrl,
            isLoading = isLoading,
            isOffline = isOffline,
            context = context,
            typingUsers = typingUsers,
            members = members,
            currentUserId = currentUserId,
            otherMember = otherMember,
            showCallButtons = otherMember != null && !isSavedMessages,
            onCall = onCall,
            onStartGroupCall = onStartGroupCall,
            showAutoDeleteOption = showAutoDeleteOption,
            autoDeleteTtlSeconds = autoDeleteTtlSeconds,
            onAutoDeleteDialog = onAutoDeleteDialog,
            showOverflow = showOverflow,
            overflowExpanded = overflowExpanded,
            localeProviders = popupProviders,
            muteState = muteState,
            onMuteSound = onMuteSound,
            onUnmute = onUnmute,
            onMuteTimedDialog = onMuteTimedDialog,
            onMuteDialog = onMuteDialog,
            onMuteForever = onMuteForever,
            showSearch = showSearch,
            onOpenSearch = onOpenSearch,
            isSavedMessagesRoom = isSavedMessages,
            onToggleTranslateAll = onToggleTranslateAll,
            showWallpaperOption = showWallpaperOption,
            onWallpaperOption = onWallpaperOption,
            showShortcutOption = showShortcutOption,
            onCreateShortcut = onCreateShortcut,
            canClearRoom = allowRoomMutations,
            onClearDialog = onClearDialog,
            canDeleteRoom = allowRoomMutations,
            onDeleteDialog = onDeleteRoomDialog,
            translateAllActive = translateAllActive,
        )
    }
}

/**
 * Bar shown in search mode. Its only own state is focus: the query and result position are read
 * from the caller on each recomposition, and edits, Prev, Next and Close go straight to the
 * callbacks.
 */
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

    // Keyed on Unit, so focus and the keyboard are requested once each time this bar enters
    // composition, not on every keystroke.
    LaunchedEffect(Unit) {
        // Any exception here is swallowed. If requestFocus throws, keyboard?.show() is skipped,
        // and the bar still appears without focus or keyboard.
        try {
            focusRequester.requestFocus()
            // keyboard is null when no software keyboard controller is provided; in that case only
            // focus is requested.
            keyboard?.show()
        } catch (_: Exception) {
        }
    }

    // resultIndex is zero-based, and -1 means there is no current result. Prev needs an earlier
    // result: index 0 of 3 disables it, while index 2 of 3 enables it.
    val canPrev = resultCount > 0 && resultIndex > 0
    // Next needs a current result with a later one: index 0 of 3 enables it, and index 2 of 3
    // disables it. Index -1 disables both buttons even when results exist. hasMoreResults is not
    // considered here, so Next stops at the last counted result.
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
                // Hand-drawn left arrow: a shaft running 6 px to each side of the centre, plus two
                // strokes from its left tip, each going 5 px right and 5 px up or down.
                Canvas(Modifier.size(18.dp)) {
                    val cx = size.width / 2f; val cy = size.height / 2f
                    // The stroke width and all offsets are raw pixels, not dp, so the arrow keeps
                    // the same pixel size on every screen density inside the 18 dp canvas.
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
                        // The placeholder shows only for a completely empty query. A query of
                        // spaces hides the placeholder, yet the result label below still stays
                        // hidden because that query is blank.
                        if (query.isEmpty()) {
                            Text(
                                text = "Поиск",
                                color = colors.textSecondary,
                                fontSize = 16.sp,
                            )
                        }
                        // innerTextField is drawn after the placeholder in the same Box, so the
                        // cursor and typed text start at the placeholder's origin.
                        innerTextField()
                    }
                },
            )
            // Result label
            if (query.isNotBlank()) {
                // A non-blank query always shows a label. While searching it is an ellipsis.
                // Otherwise it is the one-based position: index 1 of 12, with more results
                // pending, gives "2/12+". No results gives "0".
                val label = when {
                    isSearching -> "…"
                    // If resultIndex is still -1 while results exist, this produces "0/5" for five
                    // results.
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
                // Up arrow: a 10 px vertical shaft whose two side strokes meet at its top end. The
                // alpha is applied by hand because the lines use an explicit color rather than the
                // button's content color, so enabled = false alone would not dim them.
                Canvas(Modifier.size(18.dp)) {
                    val cx = size.width / 2f; val cy = size.height / 2f
                    // Disabled state drops the strokes to 30% opacity; canPrev is the same value
                    // that drives the button's enabled flag.
                    val alpha = if (canPrev) 1f else 0.3f
                    val stroke = 2f
                    drawLine(colors.textPrimary.copy(alpha = alpha), Offset(cx, cy + 5f), Offset(cx, cy - 5f), stroke, StrokeCap.Round)
                    drawLine(colors.textPrimary.copy(alpha = alpha), Offset(cx - 5f, cy), Offset(cx, cy - 5f), stroke, StrokeCap.Round)
                    drawLine(colors.textPrimary.copy(alpha = alpha), Offset(cx + 5f, cy), Offset(cx, cy - 5f), stroke, StrokeCap.Round)
                }
            }

            // Next
            IconButton(onClick = onNext, modifier = Modifier.size(40.dp), enabled = canNext) {
                // Mirror image of the Prev arrow, pointing down, with its tip at cy + 5.
                Canvas(Modifier.size(18.dp)) {
                    val cx = size.width / 2f; val cy = size.height / 2f
                    // Uses canNext so the drawn dimming always matches whether the Next button is
                    // enabled.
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
 * Turns an auto-delete length in seconds into text. null and 0 mean off, and exactly one, seven or
 * thirty days each get their own string. Any other value is shown as whole days by integer
 * division: 1209600 gives 14, 90000 gives 1, and anything under a day, such as 3600, gives 0.
 */
fun autoDeleteLabel(context: android.content.Context, seconds: Int?): String = when {
    seconds == null || seconds == 0 -> context.getString(R.string.chat_autodelete_off)
    seconds == 86400 -> context.getString(R.string.chat_autodelete_1day)
    seconds == 604800 -> context.getString(R.string.chat_autodelete_7days)
    seconds == 2592000 -> context.getString(R.string.chat_autodelete_30days)
    else -> context.getString(R.string.chat_autodelete_days_short, seconds / 86400)
}

/**
 * Entry row of the notifications submenu. It shows a speaker icon for AllOn and a muted speaker
 * for every other state, with a trailing arrow that points to a nested level. It only reports the
 * click and does not open anything itself.
 */
@Composable
internal fun MuteRootRow(state: ChatMuteState, colors: ChatUiColors, onClick: () -> Unit) {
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

/**
 * Submenu rows in a fixed order: back, sound toggle, temporary mute, customize, and mute forever
 * drawn in the error color. Each row only invokes its callback, so closing the menu or returning
 * to the root is left to the caller.
 */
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
    // Only AllOn counts as on. In that state the sound row offers to turn sound off; in every
    // other state, including SoundOff, it offers to turn sound on.
    val isOn = state == ChatMuteState.AllOn
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_action_back), color = colors.textPrimary) },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = colors.textPrimary) },
        onClick = onBack,
    )
    // onToggleSound is the same callback in both directions, so the caller must use its own state
    // to decide whether to mute or unmute.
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
    // Mute forever is the only row colored with colors.error, for both its text and its icon.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.chat_mute_forever), color = colors.error) },
        leadingIcon = { Icon(Icons.Default.NotificationsOff, contentDescription = null, tint = colors.error) },
        onClick = onForever,
    )
}
