package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.data.ThemeMode
import ru.selnenor.ui.chats.ChatsScreen
import ru.selnenor.ui.chats.ChatsViewModel
import ru.selnenor.ui.navigation.Screen

/**
 * Chats tab destination. Dependencies are fixed at construction, but showChildrenMenu stays a
 * State so each composition reads its latest value.
 */
class MainChatsRoute(
    private val navController: NavHostController,
    private val themeMode: ThemeMode,
    private val onThemeModeChange: (ThemeMode) -> Unit,
    private val bottomBarFootprint: Dp,
    private val chatsViewModel: ChatsViewModel,
    private val showChildrenMenu: State<Boolean>,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Reading showChildrenMenu.value here subscribes this call to the State, so toggling it
        // recomposes the screen. Every callback pushes a new destination.
        ChatsScreen(
            onOpenChat = { roomId, title, peerId ->
                navController.navigate(Screen.ChatDetail.createRoute(roomId, title, peerId))
            },
            onCreateGroup = { navController.navigate(Screen.CreateGroup.route) },
            onBots = { navController.navigate(Screen.Bots.route) },
            onPremium = { navController.navigate(Screen.Premium.route) },
            themeMode = themeMode,
            onThemeModeChange = onThemeModeChange,
            bottomBarFootprint = bottomBarFootprint,
            showChildrenMenu = showChildrenMenu.value,
            vm = chatsViewModel,
        )
    }
}
