/*
 * Shows the group-creation screen by turning the app theme into the chat module's
 * CreateGroupColors and wiring the view model into the shared CreateGroupScreen composable. Screen
 * state comes from the view model's uiState. Each user action is forwarded back to the view model
 * by method reference, and onBack and onGroupCreated come from the caller.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import ru.selnenor.R
import ru.selnenor.chat.ui.screen.CreateGroupScreen as ChatShellCreateGroupScreen
import ru.selnenor.chat.ui.theme.CreateGroupColors
import ru.selnenor.ui.theme.LocalAppColors

@Composable
internal fun CreateGroupScreen(
    onBack: () -> Unit,
    onGroupCreated: (String, String) -> Unit,
    viewModel: CreateGroupViewModel = hiltViewModel(),
) {
    val colors = LocalAppColors.current
    // The color mapping is rebuilt only when the theme colors object changes, not on every
    // recomposition. Accent takes teal, and the search badge takes the warning color.
    val chatColors =
        remember(colors) {
            CreateGroupColors(
                backgroundTop = colors.bgGradientTop,
                backgroundBottom = colors.bgGradientBottom,
                cardBg = colors.cardBg,
                textPrimary = colors.textPrimary,
                textSecondary = colors.textSecondary,
                textHint = colors.textHint,
                textOnAccent = colors.textOnAccent,
                accent = colors.teal,
                contactBadge = colors.primary,
                searchBadge = colors.warning,
                divider = colors.divider,
                error = colors.error,
            )
        }
    // The screen recomposes each time uiState emits a new value.
    val uiState by viewModel.uiState.collectAsState()
    // clearCreatedRoom lets the shared screen tell the view model that the created room has been
    // handled after onGroupCreated fires.
    ChatShellCreateGroupScreen(
        state = uiState,
        colors = chatColors,
        onBack = onBack,
        onGroupNameChange = viewModel::setGroupName,
        onSearchQueryChange = viewModel::setSearchQuery,
        onSearch = viewModel::searchParticipants,
        onToggleSelection = viewModel::toggleSelection,
        onCreate = viewModel::createGroup,
        onGroupCreated = onGroupCreated,
        onCreatedRoomConsumed = viewModel::clearCreatedRoom,
        emptyHint = stringResource(R.string.chats_create_group_empty_local_hint),
    )
}
