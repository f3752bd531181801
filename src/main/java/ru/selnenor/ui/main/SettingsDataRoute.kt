/*
 * Hosts the data settings screen as a destination whose back action pops it off the stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SettingsDataRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // SettingsDataScreen is not imported, so it comes from this package.
        SettingsDataScreen(onBack = { navController.popBackStack() })
    }
}
