package ru.selnenor.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.theme.LocalAppColors

/**
 * The frame of the signed-in app: the [NavHost] over the whole screen and, on the tab routes of
 * [tabs], the [MainBottomBar] laid over its bottom edge. Content keeps clear of the bar through
 * [bottomBarSpacer] (the measured bar height is provided as [LocalBottomBarFootprint]). Selecting
 * a tab switches to it with [navigateToTab]; selecting the current tab does nothing.
 */
@Composable
fun MainShell(
    navController: NavHostController,
    tabs: List<Screen>,
    modifier: Modifier = Modifier,
    startDestination: String = Screen.Chats.route,
    badges: Map<String, Int> = emptyMap(),
    builder: NavGraphBuilder.() -> Unit,
) {
    val colors = LocalAppColors.current
    val density = LocalDensity.current
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val barVisible = tabs.any { it.route == currentRoute }
    var barHeightPx by remember { mutableIntStateOf(0) }
    val footprint = if (barVisible) with(density) { barHeightPx.toDp() } else 0.dp

    Box(modifier = modifier.fillMaxSize().background(colors.scaffold)) {
        CompositionLocalProvider(LocalBottomBarFootprint provides footprint) {
            NavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = Modifier.fillMaxSize(),
                builder = builder,
            )
        }
        if (barVisible) {
            MainBottomBar(
                tabs = tabs,
                currentRoute = currentRoute,
                onTabSelected = { tab -> if (tab.route != currentRoute) navController.navigateToTab(tab.route) },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { barHeightPx = it.height },
                badges = badges,
            )
        }
    }
}
