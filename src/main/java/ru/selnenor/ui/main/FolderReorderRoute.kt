/*
 * Shows the folder reordering screen as a navigation destination, seeded with the folders from the
 * chats view model's current UI state. A committed list of folder ids goes to the view model's
 * reorderFolders, and closing pops the back stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.chats.ChatsViewModel
import ru.selnenor.ui.chats.FolderReorderScreen

internal class FolderReorderRoute(
    private val chatsViewModel: ChatsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val uiState by chatsViewModel.uiState.collectAsState()
        // onClose ends with Unit because popBackStack returns a Boolean.
        FolderReorderScreen(
            initialFolders = uiState.folders,
            onCommit = remember(chatsViewModel) {
                { ids: List<String> -> chatsViewModel.reorderFolders(ids) }
            },
            onClose = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
