/*
 * Hosts the premium screen as a navigation destination whose back action pops the back stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.premium.PremiumScreen

internal class PremiumRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The back lambda is remembered per controller, so recomposition keeps passing the same
        // instance.
        PremiumScreen(
            onBack = remember(navController) {
                { navController.popBackStack() }
            },
        )
    }
}
