/*
 * Hosts the push onboarding screen as a destination that is left by popping the back stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.push.PushOnboardingScreen

class PushOnboardingRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Back and completion both pop, so completing returns to the screen beneath instead of
        // moving on.
        PushOnboardingScreen(
            onBack = { navController.popBackStack() },
            onCompleted = { navController.popBackStack() },
        )
    }
}
