/*
 * Draws a chat list screen: an optional header, a warning banner while the state reports being
 * offline, a search bar that only reacts to clicks, and then either the caller's empty content or
 * a lazy list of rooms. The caller passes the UI state and the rooms to show, and each row looks
 * up its typing users, draft and live-call flag in that state by room id. Taps, finger-down
 * presses, rows appearing and preview changes are handed back through callbacks. The overlay slot
 * is drawn last in the outer Box, so it covers the column.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.viewmodel.BaseChatsUiState
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.components.ChatRoomItem
import ru.selnenor.chat.ui.components.ChatRoomItemPressBlock
import ru.selnenor.chat.ui.components.ChatsSearchBar
import ru.selnenor.chat.ui.theme.ChatListColors

/**
 * Общий экран списка чатов (поиск + лента чатов).
 */
@Composable
fun ChatsListScreen(
    state: BaseChatsUiState,
    visibleRooms: List<ChatRoom>,
    colors: ChatListColors,
    onSearchClick: () -> Unit,
    onRoomClick: (ChatRoom) -> Unit,
    modifier: Modifier = Modifier,
    searchQuery: String = stringResource(R.string.chat_search_user_hint),
    onRoomPressDown: (String) -> Unit = {},
    onRoomAppeared: (String) -> Unit = {},
    onRoomPreviewChange: (String, String, Message?) -> Unit = { _, _, _ -> },
    roomMenuContent: (@Composable ColumnScope.(ChatRoom, () -> Unit) -> Unit)? = null,
    header: @Composable () -> Unit = {},
    belowSearch: @Composable () -> Unit = {},
    emptyContent: @Composable () -> Unit = {},
    bottomPadding: Dp = 0.dp,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    // The outer Box exists so the overlay can stack on top of the whole column, not just follow
    // it.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            header()
            // The 8.dp spacer below the banner sits inside this branch, so no gap is left above
            // the search bar while online.
            if (state.isOffline) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = colors.warning.copy(alpha = 0.15f),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // contentDescription is null because the text beside the icon already
                        // gives the message.
                        Icon(
                            Icons.Default.WifiOff,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = colors.warning,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = stringResource(R.string.chat_no_connection),
                            color = colors.warning,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // searchQuery is passed only as the hint text. It defaults to a string resource, and
            // the bar just calls onSearchClick instead of editing a query here.
            ChatsSearchBar(
                hint = searchQuery, colors = colors, onClick = onSearchClick,
            )

            belowSearch()

            // Empty content needs both no rooms and no loading. With isLoading true and zero
            // rooms, an empty LazyColumn shows instead, so the empty message does not flash before
            // the first load.
            if (visibleRooms.isEmpty() && !state.isLoading) {
                emptyContent()
            } else {
                // The bottom padding adds the caller's bottomPadding to 8.dp, so bottomPadding =
                // 56.dp leaves 64.dp of scrollable space after the last row.
                LazyColumn(contentPadding = PaddingValues(top = 8.dp, bottom = 8.dp + bottomPadding)) {
                    // Keying by room id keeps each row's effects and pointer handler with its room
                    // when the list reorders, and LazyColumn throws if two rooms share an id. The
                    // LaunchedEffect runs onRoomAppeared each time a row enters composition, so a
                    // room that scrolls away and back reports again.
                    items(visibleRooms, key = { it.id }) { room ->
                        LaunchedEffect(room.id) { onRoomAppeared(room.id) }
                        // A press on the row is reported as soon as the finger lands, before the tap
                        // completes.
                        Box(Modifier.pointerInput(room.id, ChatRoomItemPressBlock(room, onRoomPressDown))) {
                            // A room with no entry in typingByRoom gets an empty list, and a
                            // missing draft is passed as null.
                            ChatRoomItem(
                                // A call the list learned about live marks the room as having one.
                                room = if (room.id in state.activeCallRoomIds) room.copy(activeCall = true) else room,
                                colors = colors,
                                currentUserId = state.currentUserId,
                                typingUserIds = state.typingByRoom[room.id].orEmpty(),
                                draft = state.draftByRoomId[room.id],
                                onClick = onRoomClick,
                                onPreviewChange = onRoomPreviewChange,
                                menuContent = roomMenuContent,
                            )
                        }
                    }
                }
            }
        }

        // Drawn after the column, the overlay is painted above the banner, search bar and list.
        overlay()
    }
}
