/*
 * Shows the wallpaper screen as a navigation destination, inside a Box that applies the
 * bottomBarSpacer() modifier around it.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.wallpaper.WallpaperScreen

internal class WallpaperBoxDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        Box(modifier = Modifier.bottomBarSpacer()) {
            // Back pops this entry. The premium action pushes Premium on top of it, so closing the
            // paywall comes back to the wallpaper screen.
            WallpaperScreen(
                onBack = { navController.popBackStack() },
                onPremiumAction = { navController.navigate(Screen.Premium.route) },
            )
        }
    }
}
