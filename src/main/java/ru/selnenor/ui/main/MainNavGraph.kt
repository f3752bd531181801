/*
 * Registers the main NavHost destinations on a NavGraphBuilder, grouped as tabs, settings pages,
 * profile and appearance, chats and calls, and family. Most routes hand off to a route or
 * destination object built from navController and chatsViewModel, which receives the
 * AnimatedContentScope and back-stack entry; a few call a screen composable directly. Arguments
 * are declared here with their types, and optional ones carry defaults so a caller can navigate
 * without them.
 */
package ru.selnenor.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import ru.selnenor.data.ThemeMode
import ru.selnenor.data.TokenManager
import ru.selnenor.ui.chats.ChatsViewModel
import ru.selnenor.ui.dashboard.DashboardScreen
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.settings.SettingsChatsScreen
import ru.selnenor.ui.settings.SettingsNotificationsScreen

/**
 * Every route of [Screen], each opening its destination in this package. Values that change while
 * the graph lives (theme, children tab) are passed as [State] and read inside the destinations,
 * so the graph itself is built once.
 */
internal fun NavGraphBuilder.mainNavGraph(
    navController: NavHostController,
    chatsViewModel: ChatsViewModel,
    themeMode: State<ThemeMode>,
    onThemeModeChange: State<(ThemeMode) -> Unit>,
    showChildrenMenu: State<Boolean>,
    tokenManager: TokenManager?,
    onLogout: () -> Unit,
) {
    // Shared by the pages that only need to go back; popBackStack's Boolean result is dropped so
    // the lambda fits () -> Unit.
    val popBack: () -> Unit = { navController.popBackStack() }
    // stringArg declares a required string argument and optionalStringArg one with a default
    // value, which keeps the argument lists below short.
    val stringArg = { name: String -> navArgument(name) { type = NavType.StringType } }
    val optionalStringArg = { name: String, default: String ->
        navArgument(name) {
            type = NavType.StringType
            defaultValue = default
        }
    }

    // ── Tabs ──
    composable(Screen.Chats.route) { entry ->
        MainChatsRoute(
            navController = navController,
            themeMode = themeMode.value,
            onThemeModeChange = onThemeModeChange.value,
            bottomBarFootprint = LocalBottomBarFootprint.current,
            chatsViewModel = chatsViewModel,
            showChildrenMenu = showChildrenMenu,
        )(this, entry)
    }
    // Two call shapes appear: with(x) { Content(entry) } or invoke(entry) runs inside x's scope,
    // while x(this, entry) passes the animated scope explicitly; either way the back-stack entry
    // is handed over.
    composable(Screen.Contacts.route) { entry ->
        with(ContactsScreenRoute(chatsViewModel, navController)) { Content(entry) }
    }
    // The Box with bottomBarSpacer pads the dashboard by the bar footprint so its bottom is not
    // covered by the bar; adding a child opens LinkCode.
    composable(Screen.Children.route) {
        Box(Modifier.bottomBarSpacer()) {
            DashboardScreen(onAddChild = { navController.navigate(Screen.LinkCode.route) })
        }
    }
    // onOpen navigates to whatever route string the hub passes; showChildrenMenu is read here and
    // handed down as a plain Boolean.
    composable(Screen.Settings.route) {
        Box(Modifier.bottomBarSpacer()) {
            SettingsHubScreen(
                onOpen = { route -> navController.navigate(route) },
                onLogout = onLogout,
                tokenManager = tokenManager,
                showChildrenMenu = showChildrenMenu.value,
            )
        }
    }

    // ── Settings pages ──
    composable(Screen.SettingsFolders.route) { entry ->
        with(FolderReorderRoute(chatsViewModel, navController)) { invoke(entry) }
    }
    composable(Screen.SettingsDevices.route) { entry -> SettingsDevicesRoute(navController)(this, entry) }
    // The theme value and its setter are read when this entry composes, so the chat settings page
    // gets the current pair.
    composable(Screen.SettingsChats.route) {
        SettingsChatsScreen(
            onBack = popBack,
            themeMode = themeMode.value,
            onThemeModeChange = onThemeModeChange.value,
            onOpenAppIcon = { navController.navigate(Screen.AppIcon.route) },
            onOpenWallpaper = { navController.navigate(Screen.Wallpaper.route) },
        )
    }
    // Notification settings link on to the push transport and permission pages, both of which are
    // registered in this graph.
    composable(Screen.SettingsNotifications.route) {
        SettingsNotificationsScreen(
            onBack = popBack,
            onOpenTransport = { navController.navigate(Screen.SettingsPushTransport.route) },
            onOpenPermissions = { navController.navigate(Screen.PermissionSetup.route) },
        )
    }
    composable(Screen.SettingsLanguage.route) { entry -> SettingsLanguageRoute(navController)(this, entry) }
    composable(Screen.SettingsData.route) { entry -> SettingsDataRoute(navController)(this, entry) }
    composable(Screen.SettingsPower.route) { entry -> SettingsPowerRoute(navController)(this, entry) }
    composable(Screen.SettingsPushTransport.route) { entry -> PushOnboardingRoute(navController)(this, entry) }
    composable(Screen.PermissionSetup.route) { entry -> PermissionWizardRoute(navController)(this, entry) }

    // ── Profile, privacy, premium, appearance ──
    composable(Screen.Profile.route) { entry ->
        with(ProfileRoute(onLogout, navController)) { invoke(entry) }
    }
    composable(Screen.Privacy.route) { entry ->
        with(PrivacyScreenRoute(navController)) { Content(entry) }
    }
    // PrivacyExceptions needs a category string argument, which has no default.
    composable(
        Screen.PrivacyExceptions.route,
        arguments = listOf(stringArg("category")),
    ) { entry -> PrivacyExceptionsDestination(navController)(this, entry) }
    composable(Screen.BlockedUsers.route) { entry ->
        with(BlockedUsersScreenRoute(navController)) { Content(entry) }
    }
    composable(Screen.Premium.route) { entry ->
        with(PremiumRoute(navController)) { invoke(entry) }
    }
    composable(Screen.EmojiStatus.route) { entry ->
        with(EmojiStatusScreenRoute(navController)) { Content(entry) }
    }
    composable(Screen.AppIcon.route) { entry ->
        with(AppIconScreenRoute(navController)) { Content(entry) }
    }
    composable(Screen.Wallpaper.route) { entry -> WallpaperBoxDestination(navController)(this, entry) }
    // The per-chat wallpaper route differs from Wallpaper only by its required roomId.
    composable(
        Screen.WallpaperForChat.route,
        arguments = listOf(stringArg("roomId")),
    ) { entry -> WallpaperDestination(navController)(this, entry) }

    // ── Chats, people, calls ──
    composable(
        Screen.ChatDetail.route,
        arguments = listOf(
            stringArg("roomId"),
            stringArg("chatTitle"),
            optionalStringArg("openId", ""),
            optionalStringArg("source", "list"),
        ),
    ) { entry -> ChatDetailDestination(navController)(this, entry) }
    // Call is the only route here with a Boolean argument: isIncoming defaults to false and
    // incomingCallId to empty, so an outgoing call needs only the callee id and name, the call
    // type and the room.
    composable(
        Screen.Call.route,
        arguments = listOf(
            stringArg("calleeId"),
            stringArg("calleeName"),
            stringArg("callType"),
            stringArg("roomId"),
            navArgument("isIncoming") {
                type = NavType.BoolType
                defaultValue = false
            },
            optionalStringArg("incomingCallId", ""),
        ),
    ) { entry -> with(CallScreenDestination(navController)) { Content(entry) } }
    // Group calls take four required string arguments, none with a default.
    composable(
        Screen.GroupCall.route,
        arguments = listOf(stringArg("roomId"), stringArg("roomTitle"), stringArg("callType"), stringArg("mode")),
    ) { entry -> with(GroupCallScreenDestination(navController)) { Content(entry) } }
    // A user profile needs only userId; name defaults to an empty string.
    composable(
        Screen.UserProfile.route,
        arguments = listOf(stringArg("userId"), optionalStringArg("name", "")),
    ) { entry -> UserProfileDestination(navController)(this, entry) }
    composable(Screen.Bots.route) { entry ->
        with(BotsScreenDestination(navController)) { Content(entry) }
    }
    composable(Screen.CreateGroup.route) { entry ->
        with(CreateGroupScreenDestination(navController)) { Content(entry) }
    }
    // Recent calls shares the one chatsViewModel passed in, like the Chats and Contacts tabs and
    // folder settings.
    composable(Screen.RecentCalls.route) { entry -> RecentCallsDestination(chatsViewModel, navController)(this, entry) }
    // The chosen message ids travel together as the single string argument messageIdsCsv, next to
    // the source room.
    composable(
        Screen.ForwardPicker.route,
        arguments = listOf(stringArg("sourceRoomId"), stringArg("messageIdsCsv")),
    ) { entry -> ForwardPickerDestination(navController)(this, entry) }

    // ── Family ──
    composable(Screen.LinkCode.route) { entry ->
        with(LinkCodeScreenDestination(navController)) { Content(entry) }
    }
    composable(Screen.GuardianApprovals.route) { entry -> GuardianApprovalsDestination(navController)(this, entry) }
}
