/*
 * Hosts the profile screen as a navigation destination, giving it a Hilt-provided view model and
 * the logout callback passed into the route. Each open action navigates to a route from Screen,
 * with its lambda remembered per controller; settings uses extra navigation options.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.profile.ProfileViewModel

internal class ProfileRoute(
    private val onLogout: () -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Inside a NavHost, hiltViewModel scopes the view model to this back stack entry by
        // default, so it lives as long as the entry stays on the stack.
        val profileViewModel: ProfileViewModel = hiltViewModel()
        Box(
            modifier = Modifier.bottomBarSpacer(),
            contentAlignment = Alignment.TopStart,
        ) {
            ProfileScreen(
                onLogout = onLogout,
                viewModel = profileViewModel,
                onOpenPremium = remember(navController) {
                    { navController.navigate(Screen.Premium.route) }
                },
                onOpenPrivacy = remember(navController) {
                    { navController.navigate(Screen.Privacy.route) }
                },
                onOpenEmojiStatus = remember(navController) {
                    { navController.navigate(Screen.EmojiStatus.route) }
                },
                onOpenWallpaper = remember(navController) {
                    { navController.navigate(Screen.Wallpaper.route) }
                },
                onOpenAppIcon = remember(navController) {
                    { navController.navigate(Screen.AppIcon.route) }
                },
                onOpenSettings = remember(navController) {
                    {
                        // Settings is opened like a top-level tab: entries above the graph's start
                        // destination are popped with their state saved, a repeat tap reuses the
                        // existing top entry instead of stacking a copy, and any state saved
                        // earlier for settings is restored.
                        navController.navigate(Screen.Settings.route) {
                            popUpTo(navController.graph.startDestinationId) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                },
            )
        }
    }
}
