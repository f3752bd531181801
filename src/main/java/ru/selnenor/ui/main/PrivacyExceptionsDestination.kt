package ru.selnenor.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.privacy.PrivacyExceptionsScreen

internal class PrivacyExceptionsDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // onBack pops this entry; onPremiumDismiss pushes Premium above it, so leaving the paywall
        // returns to the exceptions screen.
        PrivacyExceptionsScreen(
            onBack = { navController.popBackStack() },
            onPremiumDismiss = { navController.navigate(Screen.Premium.route) },
        )
    }
}
