/*
 * Builds the entries of the chat list's overflow menu as Compose items inside a column, under the
 * screen's locale overrides. Each click handler first writes false into the caller-owned
 * showOverflowMenu state, which closes the menu, and then hands off to a callback or helper. The
 * same click therefore dismisses the menu and starts the action, whether that is a theme switch or
 * a screen change.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.State
import ru.selnenor.chat.core.viewmodel.BaseChatsUiState
import ru.selnenor.data.ThemeMode

/**
 * The menu's open state is passed in as MutableState so this function can close it; the caller
 * decides when the menu opens.
 */
@Composable
internal fun ColumnScope.DropdownMenuContent(
    localeProviders: Array<ProvidedValue<*>>,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onNavigateToCreateGroup: () -> Unit,
    savedTitleRes: String,
    chatFallbackRes: String,
    onNavigateToBots: () -> Unit,
    onNavigateToPremium: () -> Unit,
    showOverflowMenu: MutableState<Boolean>,
    uiState: State<BaseChatsUiState>,
    chatsViewModel: ChatsViewModel,
    onNavigateToChat: (String, String, String) -> Unit,
) {
    // Menu items are composed with the screen's locale overrides
    CompositionLocalProvider(*localeProviders) {
        // The theme item offers switching to the other of the two themes
        val nextThemeMode = if (themeMode == ThemeMode.DARK) ThemeMode.WARM else ThemeMode.DARK
        // Example: with themeMode DARK, the label, icon and click all use WARM; with WARM or any
        // other mode, they use DARK.
        DropdownMenuItem(
            text = { Text(themeModeLabel(nextThemeMode)) },
            leadingIcon = { Icon(themeModeTrailingIcon(nextThemeMode), contentDescription = null) },
            onClick = { showOverflowMenu.value = false; onThemeModeChange(nextThemeMode) },
        )
        // Closing the menu before calling the group-creation callback leaves no open menu behind
        // once navigation starts.
        DropdownMenuItem(
            text = { Text("Создать группу") },
            leadingIcon = { Icon(Icons.Default.Group, contentDescription = null) },
            onClick = { showOverflowMenu.value = false; onNavigateToCreateGroup() },
        )
        // Saved messages has no navigation callback of its own; openSavedMessages gets the view
        // model, the current uiState and both title strings, and calls onNavigateToChat itself.
        DropdownMenuItem(
            text = { Text("Избранное") },
            leadingIcon = { Icon(Icons.Default.Bookmark, contentDescription = null) },
            onClick = {
                showOverflowMenu.value = false
                openSavedMessages(
                    viewModel = chatsViewModel,
                    savedTitle = savedTitleRes,
                    chatFallbackTitle = chatFallbackRes,
                    uiState = uiState,
                    onNavigate = onNavigateToChat,
                )
            },
        )
        // The Bots and Premium entries below both use the Person icon and the same
        // close-then-navigate order.
        DropdownMenuItem(
            text = { Text("Боты") },
            leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
            onClick = { showOverflowMenu.value = false; onNavigateToBots() },
        )
        DropdownMenuItem(
            text = { Text("Premium") },
            leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
            onClick = { showOverflowMenu.value = false; onNavigateToPremium() },
        )
    }
}
