/*
 * Hosts the power settings screen as a destination; back pops it from the stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SettingsPowerRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // SettingsPowerScreen has no import, so it resolves from this package.
        SettingsPowerScreen(onBack = { navController.popBackStack() })
    }
}
