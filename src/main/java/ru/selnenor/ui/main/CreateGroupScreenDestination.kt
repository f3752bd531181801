/*
 * Connects the group creation screen to the navigation host. Back pops the stack, and a
 * successfully created group opens its chat in place of this screen.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.chats.CreateGroupScreen
import ru.selnenor.ui.navigation.Screen

class CreateGroupScreenDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The pop runs before the navigate, so pressing back in the new chat skips the finished
        // creation form and returns to the screen below it.
        CreateGroupScreen(onBack = { navController.popBackStack() }, onGroupCreated = { roomId, title ->
            // Заменяем CreateGroup на ChatDetail
            navController.popBackStack()
            navController.navigate(Screen.ChatDetail.createRoute(roomId, title))
        })
    }
}
