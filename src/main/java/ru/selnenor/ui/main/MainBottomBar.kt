/*
 * Builds the tab bar from a list of Screen entries, taking each tab's label, icon and route from
 * its Screen. Selection is a plain route comparison, so a null currentRoute or a route that is not
 * in tabs leaves no item selected.
 */
package ru.selnenor.ui.main

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.theme.LocalAppColors

/**
 * The main shell's bottom bar: one item per tab in [tabs], the one matching [currentRoute]
 * selected. [badges] maps a tab route to a count shown on its icon (0 shows none).
 */
@Composable
fun MainBottomBar(
    tabs: List<Screen>,
    currentRoute: String?,
    onTabSelected: (Screen) -> Unit,
    modifier: Modifier = Modifier,
    badges: Map<String, Int> = emptyMap(),
) {
    val colors = LocalAppColors.current
    NavigationBar(
        modifier = modifier,
        containerColor = colors.navBar,
        contentColor = colors.navSelected,
    ) {
        tabs.forEach { tab ->
            val label = stringResource(tab.titleRes)
            // A route missing from badges counts as 0, which hides its badge.
            val count = badges[tab.route] ?: 0
            // The badge text is capped, so a count of 150 shows 99+; the icon has no content
            // description because the label already names the tab.
            NavigationBarItem(
                selected = tab.route == currentRoute,
                onClick = { onTabSelected(tab) },
                icon = {
                    BadgedBox(badge = { if (count > 0) Badge { Text(if (count > 99) "99+" else count.toString()) } }) {
                        Icon(tab.icon, contentDescription = null)
                    }
                },
                label = { Text(label, fontSize = 12.sp, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = colors.navSelected,
                    selectedTextColor = colors.navSelected,
                    unselectedIconColor = colors.navUnselected,
                    unselectedTextColor = colors.navUnselected,
                    indicatorColor = colors.accentSoft,
                ),
            )
        }
    }
}
