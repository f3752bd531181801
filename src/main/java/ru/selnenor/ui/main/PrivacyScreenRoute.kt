/*
 * Routes the privacy screen's callbacks through one NavHostController. Back pops the stack, and
 * the premium, category and blocked users actions each push a destination.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.privacy.PrivacyScreen

internal class PrivacyScreenRoute(
  private val navController: NavHostController,
) {
  @Composable
  fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
    // The explicit () -> Unit type discards the Boolean result of popBackStack.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val onPremiumClick = remember(navController) { { navController.navigate(Screen.Premium.route) } }
    // The clicked category is passed to PrivacyExceptions.createRoute on each call, so one
    // remembered lambda serves every category.
    val onCategoryClick = remember(navController) {
      { category: String -> navController.navigate(Screen.PrivacyExceptions.createRoute(category)) }
    }
    val onBlockedUsersClick = remember(navController) { { navController.navigate(Screen.BlockedUsers.route) } }
    PrivacyScreen(
      onBack = onBack,
      onPremiumClick = onPremiumClick,
      onCategoryClick = onCategoryClick,
      onBlockedUsersClick = onBlockedUsersClick,
    )
  }
}
