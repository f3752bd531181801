/*
 * Shows the guardian approvals screen, whose only navigation is a back action that pops the
 * current entry off the NavHostController stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.chats.GuardianApprovalsScreen

/**
 * Destination для GuardianApprovalsScreen.
 */
internal class GuardianApprovalsDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        // Remembered per navController, so each recomposition hands the screen the same lambda
        // instance.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        GuardianApprovalsScreen(onBack = onBack)
    }
}
