/*
 * Renders a full-screen search view with a header row (a back button and a single-line text field)
 * over one lazy list. The list holds the matching local chat rooms, then the global user search
 * section, then an optional empty-state item. Each keystroke writes into the caller-owned query
 * state and is also passed to userVm.onQueryChanged, so the same text drives both the local rows
 * and the global user search. The caller computes the filtered rooms, the global results and
 * showEmpty; this function only renders them and sends open and refresh actions back to userVm.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.PublicUser
import ru.selnenor.chat.core.viewmodel.UserDiscoveryUiState
import ru.selnenor.chat.ui.components.globalUserSearchSection
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.ui.theme.AppColors
import ru.selnenor.ui.theme.Dimens

/**
 * Keeps no state of its own: query is hoisted state owned by the caller, and focusRequester is
 * attached to the text field so the caller can move focus into it.
 */
@Composable
internal fun ChatSearchScreenContent(
    filtered: List<ChatRoom>,
    colors: ChatListColors,
    currentUserId: String,
    onOpenChat: (ChatRoom) -> Unit,
    globalResults: List<PublicUser>,
    userState: State<UserDiscoveryUiState>,
    globalHeader: String,
    userVm: UserDiscoveryViewModel,
    showEmpty: Boolean,
    appColors: AppColors,
    onClose: () -> Unit,
    focusRequester: FocusRequester,
    query: MutableState<String>,
) {
    // statusBarsPadding keeps the header row below the system status bar, since the column fills
    // the whole screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                SearchBackIcon(appColors)
            }
            // The field shows query.value, so the text only changes on screen because
            // onValueChange writes the new value back into that state.
            TextField(
                value = query.value,
                onValueChange = { value ->
                    query.value = value
                    userVm.onQueryChanged(value)
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = appColors.textPrimary,
                    unfocusedTextColor = appColors.textPrimary,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = colors.accent,
                ),
                leadingIcon = { SearchLeadingIcon(appColors) },
                trailingIcon = { SearchTrailingIcon(query, appColors) },
                placeholder = { SearchPlaceholder(appColors) },
                singleLine = true,
            )
        }

        // Keep the list clear of whichever is taller: the keyboard or the navigation and bottom bars
        val bottomPadding = maxOf(
            WindowInsets.ime.asPaddingValues().calculateBottomPadding(),
            WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + Dimens.bottomBarHeight + Dimens.space16,
        )
        // One LazyColumn holds both sources of results so they scroll together under a single
        // bottom padding.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = bottomPadding),
        ) {
            // Rows are keyed by room id so each row's item state stays with its room as the
            // filtered list shrinks or reorders. Compose requires these keys to be unique within
            // the list.
            items(
                count = filtered.size,
                key = { index -> filtered[index].id },
                contentType = { "local_room" },
            ) { index ->
                ChatRoomRow(
                    room = filtered[index],
                    colors = colors,
                    currentUserId = currentUserId,
                    onOpenChat = onOpenChat,
                    query = query,
                )
            }

            // Reading userState.value here ties this list to the discovery state, so the section
            // recomposes when the query, expanded, searching or opening fields change. The two
            // lambdas forward open and refresh actions to userVm.
            globalUserSearchSection(
                globalResults,
                userState.value.query,
                userState.value.expanded,
                userState.value.isSearching,
                userState.value.openingUserId,
                colors,
                globalHeader,
                { userVm.onOpenUser(it) },
                { userVm.onRefresh() },
            )

            // The empty state is added after both result sections, and only when the caller says
            // so. Its fixed key must not match any room id used above.
            if (showEmpty) {
                item(key = "search_empty") {
                    SearchEmptyState(appColors)
                }
            }
        }
    }
}
