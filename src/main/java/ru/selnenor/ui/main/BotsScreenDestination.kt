/*
 * Connects the bots screen to the navigation host by turning its four callbacks into navigation
 * calls. Back pops the stack, while opening a chat, creating a group and upgrading each push a new
 * route on top of the bots screen.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.bots.BotsScreen
import ru.selnenor.ui.navigation.Screen

class BotsScreenDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        BotsScreen(
            onBack = { navController.popBackStack() },
            onOpenChat = { roomId, title ->
                navController.navigate(Screen.ChatDetail.createRoute(roomId, title))
            },
            onCreateGroup = { navController.navigate(Screen.CreateGroup.route) },
            onUpgrade = { navController.navigate(Screen.Premium.route) },
        )
    }
}
