/*
 * Hosts the blocked users screen, whose single callback pops the current entry off the
 * NavHostController back stack.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.selnenor.ui.settings.BlockedUsersScreen

internal class BlockedUsersScreenRoute(
  private val navController: NavHostController,
) {
  @Composable
  fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
    // It is typed as () -> Unit so the Boolean from popBackStack is discarded, and it is cached
    // per navController.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    BlockedUsersScreen(
      onBack = onBack,
    )
  }
}
