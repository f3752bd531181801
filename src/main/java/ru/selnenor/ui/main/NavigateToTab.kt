package ru.selnenor.ui.main

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Opens a bottom-bar tab like a top-level destination: everything above the start destination is
 * popped with its state saved, a second copy of the tab is never stacked, and a tab left earlier
 * comes back with its saved state.
 */
fun NavHostController.navigateToTab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
