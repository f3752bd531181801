/*
 * Hosts the language settings screen as a destination closed by popping the back stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.settings.SettingsLanguageScreen

class SettingsLanguageRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Only the back callback is wired; the screen gets no other navigation.
        SettingsLanguageScreen(onBack = { navController.popBackStack() })
    }
}
