/*
 * Shows the link code screen in the navigation host; it reads no route arguments, and its only
 * callback, back, pops the stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.linkcode.LinkCodeScreen

class LinkCodeScreenDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        LinkCodeScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
