/*
 * Hosts the device settings screen as a destination; its back action pops the back stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.settings.SettingsDevicesScreen

class SettingsDevicesRoute(
    private val navController: NavHostController,
) {
    /**
     * The operator form lets an instance be passed where destination content is expected.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        SettingsDevicesScreen(onBack = { navController.popBackStack() })
    }
}
