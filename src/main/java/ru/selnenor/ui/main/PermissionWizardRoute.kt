/*
 * Shows the permission wizard as a destination; finishing and backing out both pop the back stack,
 * returning to the screen beneath.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.permissions.PermissionWizard

class PermissionWizardRoute(
    private val navController: NavHostController,
) {
    /**
     * The invoke operator lets an instance be called as the destination's content.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Finishing and going back are handled alike, both popping this entry.
        PermissionWizard(
            onFinished = { navController.popBackStack() },
            onExitBack = { navController.popBackStack() },
        )
    }
}
