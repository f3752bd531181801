/*
 * Shows the wallpaper screen as a navigation destination with no wrapping layout, so the screen
 * uses only its own modifiers.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.wallpaper.WallpaperScreen

internal class WallpaperDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Back pops this entry. The premium action navigates to Premium and leaves this entry
        // below it on the back stack.
        WallpaperScreen(
            onBack = { navController.popBackStack() },
            onPremiumAction = { navController.navigate(Screen.Premium.route) },
        )
    }
}
