/*
 * Connects the emoji status screen to navigation. Back pops the stack, and the screen's purchase
 * callback pushes the Premium route.
 */
package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.profile.EmojiStatusScreen

internal class EmojiStatusScreenRoute(
  private val navController: NavHostController,
) {
  @Composable
  fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    // This is passed as onPurchased, so that callback opens the Premium screen. remember keeps it
    // stable across recompositions.
    val onPremiumClick = remember(navController) { { navController.navigate(Screen.Premium.route) } }
    EmojiStatusScreen(
      onBack = onBack,
      onPurchased = onPremiumClick,
    )
  }
}
