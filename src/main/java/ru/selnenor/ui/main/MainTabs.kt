package ru.selnenor.ui.main

import ru.selnenor.ui.navigation.Screen

/** The bottom-bar tabs of the main shell, in bar order. */
object MainTabs {
    /** Every tab; the children tab is dropped by [visible] when the user hid it. */
    val all: List<Screen> = listOf(Screen.Chats, Screen.Contacts, Screen.Children, Screen.Settings)

    /** The tabs to show: all of them, or all but children when [showChildren] is false. */
    fun visible(showChildren: Boolean): List<Screen> =
        if (showChildren) all else all.filter { it != Screen.Children }

    /** Whether [route] is one of the tab routes (the bar is shown only on those). */
    fun isTabRoute(route: String?): Boolean = all.any { it.route == route }
}
