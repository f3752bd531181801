/*
 * Connects the app icon screen to navigation. Back pops the back stack, and the premium action
 * pushes the Premium route.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.selnenor.appicon.AppIconScreen
import ru.selnenor.ui.navigation.Screen

internal class AppIconScreenRoute(
  private val navController: NavHostController,
) {
  @Composable
  fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
    // The () -> Unit type drops the Boolean result of popBackStack. remember reuses the lambda
    // until navController changes.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onPremiumClick = remember(navController) { { navController.navigate(Screen.Premium.route) } }
    AppIconScreen(
      onBack = onBack,
      onPremiumClick = onPremiumClick,
    )
  }
}
