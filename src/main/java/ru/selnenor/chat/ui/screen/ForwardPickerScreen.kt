/*
 * Shows the forward picker as a stateless view over ForwardPickerUiState: every user action goes
 * out through a callback, and its result comes back only as a new state. The room list is filtered
 * here on each change of rooms, query, user or source room, not by the caller. A Box stacks a
 * column (header, search field, error, list) under a floating forward button. The forwardDone flag
 * is turned into a single call of onForwardDone.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.viewmodel.ForwardPickerUiState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ForwardPickerColors
import ru.selnenor.chat.ui.util.getChatTitle
import ru.selnenor.chat.ui.util.shouldDisplayRoom

/**
 * Picks the chats to forward messages to. The room the messages come from is not offered; the
 * search narrows the rooms by title. Rooms are toggled one by one, and the send button forwards
 * to all chosen ones. Once the forward is done [onForwardDone] is called once.
 */
@Composable
fun ForwardPickerScreen(
    state: ForwardPickerUiState,
    sourceRoomId: String,
    selectedMessageCount: Int,
    colors: ForwardPickerColors,
    onSearch: (String) -> Unit,
    onToggleRoom: (String) -> Unit,
    onForward: () -> Unit,
    onClose: () -> Unit,
    onForwardDone: () -> Unit,
) {
    // Keyed on forwardDone, the effect runs again only when the flag changes. onForwardDone
    // therefore fires when the flag turns true, or on first composition if it is already true, and
    // not on every recomposition.
    LaunchedEffect(state.forwardDone) {
        if (state.forwardDone) onForwardDone()
    }
    // stringResource is composable and cannot be called inside remember's lambda, so both titles
    // are read here and captured by the filter below.
    val savedTitle = stringResource(R.string.chat_room_saved_title)
    val fallbackTitle = stringResource(R.string.chat_room_fallback_title)
    // A room stays in the list only if it is not the source room, shouldDisplayRoom accepts it,
    // and the query is empty or found in its displayed title. The query is trimmed, so "  " keeps
    // every room, and the match ignores case: "ann" finds "Anna".
    val rooms = remember(state.rooms, state.searchQuery, state.currentUserId, sourceRoomId) {
        val query = state.searchQuery.trim()
        state.rooms.filter { room ->
            room.id != sourceRoomId &&
                shouldDisplayRoom(room, state.currentUserId) &&
                (query.isEmpty() || getChatTitle(room, state.currentUserId, savedTitle, fallbackTitle).contains(query, ignoreCase = true))
        }
    }
    // A Box is used so the forward button can float at the bottom end over the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .statusBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) { CloseIcon(colors) }
                // selectedMessageCount is passed twice: once to pick the plural form and once as
                // the number put into the text.
                Text(
                    text = pluralStringResource(R.plurals.chat_forward_messages_count, selectedMessageCount, selectedMessageCount),
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The chosen-room count appears only after at least one room is selected.
                if (state.selectedRoomIds.isNotEmpty()) {
                    SelectedCountText(state, colors)
                }
            }
            // The field is controlled: each edit goes to onSearch, and the text changes only when
            // a new state brings back searchQuery. The first padding is the outer margin, then
            // clip and background draw the pill, and the second padding insets the text inside it.
            BasicTextField(
                value = state.searchQuery,
                onValueChange = onSearch,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(colors.surface)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 16.sp),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                decorationBox = { inner ->
                    Box {
                        // The hint shows only while the query is empty. inner() is drawn after it,
                        // so the cursor and the typed text sit on top.
                        if (state.searchQuery.isEmpty()) {
                            Text(stringResource(R.string.chat_forward_search_hint), color = colors.textHint, fontSize = 16.sp)
                        }
                        inner()
                    }
                },
            )
            // A non-null error is shown between the search field and the list, in sendAccent.
            state.error?.let { error ->
                Text(
                    text = error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = colors.sendAccent,
                    fontSize = 13.sp,
                )
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // The branch order matters. The spinner shows only while loading with nothing
                    // to list; if rooms are already there during loading, the list is shown. An
                    // empty filtered list that is not loading, including a search with no match,
                    // shows the no-chats text.
                    state.isLoading && rooms.isEmpty() -> CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = colors.accent,
                    )
                    rooms.isEmpty() -> Text(
                        text = stringResource(R.string.chat_forward_no_chats),
                        modifier = Modifier.align(Alignment.Center),
                        color = colors.textSecondary,
                    )
                    else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Each item is keyed by room id, so rows keep their identity when the
                        // search filter adds or removes rooms around them.
                        items(count = rooms.size, key = { index -> rooms[index].id }) { index ->
                            RoomItem(index, rooms, state, colors, onToggleRoom)
                        }
                    }
                }
            }
        }
        // The button appears only once a room is selected. Its onClick ignores taps while
        // isForwarding, so repeated taps cannot start a second forward, and during that time the
        // send icon is replaced by a small spinner.
        if (state.selectedRoomIds.isNotEmpty()) {
            ExtendedFloatingActionButton(
                onClick = { if (!state.isForwarding) onForward() },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(16.dp),
                containerColor = colors.sendAccent,
                contentColor = colors.textOnAccent,
                icon = {
                    if (state.isForwarding) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.textOnAccent, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    }
                },
                text = { Text(stringResource(R.string.chat_action_forward)) },
            )
        }
    }
}
