/*
 * Shows a user's profile with three navigation callbacks built on the shared NavHostController.
 * Back pops the stack, a call pushes the call route on top, and opening a chat replaces the
 * profile.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.chats.UserProfileRoute
import ru.selnenor.ui.navigation.Screen

/**
 * Destination для UserProfileRoute.
 * При открытии чата профиль убирается из back stack.
 */
internal class UserProfileDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        val onOpenChat = remember(navController) {
            { roomId: String, roomTitle: String ->
                navController.navigate(Screen.ChatDetail.createRoute(roomId, roomTitle)) {
                    // Removes the profile entry itself and everything above it before pushing the
                    // chat, so back from the chat skips the profile. launchSingleTop keeps a
                    // second copy of the same chat route from stacking if it is already on top.
                    popUpTo(Screen.UserProfile.route) { inclusive = true }
                    launchSingleTop = true
                }
                Unit
            }
        }
        val onCall = remember(navController) {
            { userId: String, userName: String, scope: String, roomId: String ->
                navController.navigate(Screen.Call.createRoute(userId, userName, scope, roomId))
                Unit
            }
        }
        UserProfileRoute(onBack = onBack, onNavigateToChat = onOpenChat, onNavigateToCall = onCall)
    }
}
