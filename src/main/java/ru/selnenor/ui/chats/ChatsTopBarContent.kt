/*
 * Builds the top app bar of the chats list: a titled bar with a divider whose only action is an
 * overflow button that opens a dropdown menu. Whether the menu is open is held in a caller-owned
 * MutableState. DropdownMenu reads that state, and the button, the dismiss handler and
 * DropdownMenuContent write it. Every other parameter is passed through unchanged to
 * DropdownMenuContent.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.chat.core.viewmodel.BaseChatsUiState
import ru.selnenor.data.ThemeMode
import ru.selnenor.ui.components.SelnenorAppBarAction
import ru.selnenor.ui.components.SelnenorTopAppBar

/**
 * Контент верхней панели списка чатов.
 * Показ/скрытие overflow-меню задаётся снаружи через [showOverflowMenu].
 */
@Composable
private fun ChatsTopBarContent(
    showOverflowMenu: MutableState<Boolean>,
    localeProviders: Array<ProvidedValue<*>>,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onNavigateToCreateGroup: () -> Unit,
    uiState: State<BaseChatsUiState>,
    viewModel: ChatsViewModel,
    onNavigateToChat: (String, String?, String?) -> Unit,
    savedTitleRes: String,
    chatFallbackRes: String,
    onNavigateToBots: () -> Unit,
    onNavigateToPremium: () -> Unit
) {
    SelnenorTopAppBar(
        title = stringResource(R.string.nav_chats),
        showDivider = true,
        actions = {
            Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                // Setting the shared flag to true is the only way the menu opens here, and the
                // button itself keeps no state.
                SelnenorAppBarAction(
                    icon = Icons.Default.MoreVert,
                    contentDescription = stringResource(R.string.action_more),
                    onClick = { showOverflowMenu.value = true }
                )
                // DropdownMenu positions itself relative to the enclosing Box, which is why the
                // button and the menu share it. A tap outside or a back press calls
                // onDismissRequest, which resets the flag to false.
                DropdownMenu(
                    expanded = showOverflowMenu.value,
                    onDismissRequest = { showOverflowMenu.value = false }
                ) {
                    // The same showOverflowMenu state is handed down, so menu items can close the
                    // menu themselves. The view model is passed in under the name chatsViewModel.
                    DropdownMenuContent(
                        localeProviders = localeProviders,
                        themeMode = themeMode,
                        onThemeModeChange = onThemeModeChange,
                        onNavigateToCreateGroup = onNavigateToCreateGroup,
                        uiState = uiState,
                        chatsViewModel = viewModel,
                        onNavigateToChat = onNavigateToChat,
                        savedTitleRes = savedTitleRes,
                        chatFallbackRes = chatFallbackRes,
                        onNavigateToBots = onNavigateToBots,
                        onNavigateToPremium = onNavigateToPremium,
                        showOverflowMenu = showOverflowMenu
                    )
                }
            }
        }
    )
}
