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
        // Opening a chat, group creation, bots and premium push their screens; contacts, children
        // and settings switch tabs. The family entry opens the children tab while it is shown, and
        // the device linking otherwise. The list draws under the bottom bar, so its footprint is
        // the bottom inset.
        ChatsScreen(
            onNavigateToChat = { roomId, title, openId ->
                navController.navigate(Screen.ChatDetail.createRoute(roomId, title, openId))
            },
            onCreateGroup = { navController.navigate(Screen.CreateGroup.route) },
            onBots = { navController.navigate(Screen.Bots.route) },
            onPremium = { navController.navigate(Screen.Premium.route) },
            showChildrenMenu = showChildrenMenu.value,
            onContacts = { navController.navigateToTab(Screen.Contacts.route) },
            onFamily = {
                if (showChildrenMenu.value) {
                    navController.navigateToTab(Screen.Children.route)
                } else {
                    navController.navigate(Screen.LinkCode.route)
                }
            },
            onSettings = { navController.navigateToTab(Screen.Settings.route) },
            themeMode = themeMode,
            onThemeModeChange = onThemeModeChange,
            systemBottomInset = bottomBarFootprint,
            viewModel = chatsViewModel,
        )
    }
}
