/*
 * Declares every navigation destination as one sealed hierarchy, where each object pairs a route
 * pattern with a title string resource and an icon. Patterns use {name} placeholders for path
 * segments and an optional query. Destinations that take arguments expose createRoute, which fills
 * those placeholders to build a concrete path. In every builder, free-text values such as titles,
 * names and message-id lists are URL-encoded, while ids, types and modes are inserted as given.
 */
package ru.selnenor.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector
import ru.selnenor.R
import java.net.URLEncoder

/**
 * Because the class is sealed, the set of destinations is closed to these nested objects. The
 * route value is the pattern that is registered, not a path to navigate to.
 */
sealed class Screen(val route: String, @StringRes val titleRes: Int, val icon: ImageVector) {
    object Chats : Screen("chats", R.string.nav_chats, Icons.AutoMirrored.Filled.Chat)
    object Contacts : Screen("contacts", R.string.nav_contacts, Icons.Default.Contacts)
    object Children : Screen("children", R.string.nav_children, Icons.Default.ChildCare)
    object Settings : Screen("settings", R.string.settings_title, Icons.Default.Settings)

    /**
     * The settings sub-screens share the settings icon and nest their routes under "settings/",
     * differing only in route and title.
     */
    object SettingsFolders : Screen(
        "settings/folders",
        R.string.settings_hub_folders_title,
        Icons.Default.Settings
    )

    object SettingsDevices : Screen(
        "settings/devices",
        R.string.settings_hub_devices_title,
        Icons.Default.Settings
    )

    object SettingsChats : Screen(
        "settings/chats",
        R.string.settings_hub_chats_title,
        Icons.Default.Settings
    )

    object SettingsNotifications : Screen(
        "settings/notifications",
        R.string.settings_hub_notifications_title,
        Icons.Default.Settings
    )

    object SettingsLanguage : Screen(
        "settings/language",
        R.string.settings_hub_language_title,
        Icons.Default.Settings
    )

    object Profile : Screen(
        "profile",
        R.string.settings_hub_profile_title,
        Icons.Default.Person
    )

    /**
     * Privacy is a top-level "privacy" route rather than part of "settings/". PrivacyExceptions
     * and BlockedUsers build their routes beneath it.
     */
    object Privacy : Screen(
        "privacy",
        R.string.settings_hub_privacy_title,
        Icons.Default.Settings
    )

    object SettingsData : Screen(
        "settings/data",
        R.string.settings_hub_data_title,
        Icons.Default.Settings
    )

    object SettingsPower : Screen(
        "settings/power",
        R.string.settings_hub_power_title,
        Icons.Default.Settings
    )

    /**
     * This route is nested one level deeper, under the notifications settings path.
     */
    object SettingsPushTransport : Screen(
        "settings/notifications/transport",
        R.string.notif_settings_transport_title,
        Icons.Default.Settings
    )

    object AppIcon : Screen(
        "app_icon",
        R.string.settings_chats_appicon_title,
        Icons.Default.Star
    )

    object Wallpaper : Screen(
        "wallpaper",
        R.string.settings_chats_wallpaper_title,
        Icons.Default.Star
    )

    /**
     * roomId and chatTitle are required path segments, while openId and source are query
     * parameters that may be absent from a built route.
     */
    object ChatDetail : Screen(
        "chat/{roomId}/{chatTitle}?openId={openId}&source={source}",
        R.string.screen_chat_title,
        Icons.AutoMirrored.Filled.Chat
    ) {
        // Optional query parameters are only appended when they differ from their defaults.
        fun createRoute(
            roomId: String,
            chatTitle: String,
            openId: String = "",
            source: String = "list"
        ): String {
            // Only the title is encoded, so a "/" or "?" in it cannot split the path. roomId,
            // openId and source go in unchanged. With form encoding, "Ann Lee" becomes "Ann+Lee".
            val encodedTitle = URLEncoder.encode(chatTitle, "UTF-8")
            val base = "chat/$roomId/$encodedTitle"
            val queryParams = buildList {
                // A blank or whitespace-only openId is dropped. createRoute("r1", "Ann Lee", "m5",
                // "search") gives "chat/r1/Ann+Lee?openId=m5&source=search".
                if (openId.isNotBlank()) add("openId=$openId")
                if (source != "list") add("source=$source")
            }
            // With both parameters at their defaults, no "?" is added, so the result is just
            // "chat/r1/Ann+Lee".
            return if (queryParams.isEmpty()) base else "$base?${queryParams.joinToString("&")}"
        }
    }

    object Call : Screen(
        "call/{calleeId}/{calleeName}/{callType}/{roomId}?isIncoming={isIncoming}&incomingCallId={incomingCallId}",
        R.string.screen_call_title,
        Icons.Default.Phone
    ) {
        /**
         * peerId and peerName fill the calleeId and calleeName placeholders of the pattern.
         */
        fun createRoute(
            peerId: String,
            peerName: String,
            callType: String,
            roomId: String,
            isIncoming: Boolean = false,
            incomingCallId: String = ""
        ): String {
            val encodedName = URLEncoder.encode(peerName, "UTF-8")
            // Both query parameters are always written, even at their defaults. createRoute("u1",
            // "Ann", "audio", "r1") gives "call/u1/Ann/audio/r1?isIncoming=false&incomingCallId=".
            // Only peerName is encoded.
            return "call/$peerId/$encodedName/$callType/$roomId?isIncoming=$isIncoming&incomingCallId=$incomingCallId"
        }
    }

    /**
     * The name query parameter is optional in the pattern and is left out of built routes when the
     * name is blank.
     */
    object UserProfile : Screen(
        route = "user/{userId}?name={name}",
        titleRes = R.string.screen_user_profile_title,
        icon = Icons.Default.Person,
    ) {
        fun createRoute(userId: String, name: String): String {
            val encodedName = URLEncoder.encode(name, "UTF-8")
            // The name is encoded even when the result is not used. createRoute("u7", "") gives
            // "user/u7", and createRoute("u7", "Bo") gives "user/u7?name=Bo".
            return if (name.isBlank()) "user/$userId"
            else "user/$userId?name=$encodedName"
        }
    }

    object Premium : Screen(
        route = "premium",
        titleRes = R.string.screen_premium_title,
        icon = Icons.Default.Star,
    )

    object Bots : Screen(
        route = "bots",
        titleRes = R.string.screen_bots_title,
        icon = Icons.Default.SmartToy,
    )

    object CreateGroup : Screen(
        route = "create_group",
        titleRes = R.string.screen_create_group_title,
        icon = Icons.Default.GroupAdd,
    )

    object EmojiStatus : Screen(
        route = "emoji_status",
        titleRes = R.string.screen_emoji_status_title,
        icon = Icons.Default.Star,
    )

    object PermissionSetup : Screen(
        route = "permission_setup",
        titleRes = R.string.perm_wizard_title,
        icon = Icons.Default.Settings,
    )

    object WallpaperForChat : Screen(
        route = "wallpaper/{roomId}",
        titleRes = R.string.screen_wallpaper_chat_title,
        icon = Icons.Default.Star,
    ) {
        /**
         * roomId is inserted without encoding, so it is expected to be a single path segment.
         */
        fun createRoute(roomId: String): String = "wallpaper/$roomId"
    }

    object PrivacyExceptions : Screen(
        route = "privacy/exceptions/{category}",
        titleRes = R.string.screen_privacy_exceptions_title,
        icon = Icons.Default.Settings,
    ) {
        /**
         * category is inserted without encoding, as a single path segment.
         */
        fun createRoute(category: String): String = "privacy/exceptions/$category"
    }

    object BlockedUsers : Screen(
        route = "privacy/blocked",
        titleRes = R.string.blocked_users_title,
        icon = Icons.Default.Settings,
    )

    object LinkCode : Screen(
        route = "link_code",
        titleRes = R.string.screen_link_code_title,
        icon = Icons.Default.Link,
    )

    object RecentCalls : Screen(
        route = "calls/history",
        titleRes = R.string.calls_title,
        icon = Icons.Default.Phone,
    )

    object ForwardPicker : Screen(
        route = "forward/{sourceRoomId}/{messageIdsCsv}",
        titleRes = R.string.screen_forward_title,
        icon = Icons.AutoMirrored.Filled.Send,
    ) {
        fun createRoute(sourceRoomId: String, messageIds: List<String>): String {
            // The ids are joined with commas first, and then the whole string is encoded, so each
            // comma becomes %2C. For example, ["a", "b"] with source "r1" gives
            // "forward/r1/a%2Cb". An empty list leaves the last segment empty, as "forward/r1/".
            val enc = java.net.URLEncoder.encode(messageIds.joinToString(","), "UTF-8")
            return "forward/$sourceRoomId/$enc"
        }
    }

    object GuardianApprovals : Screen(
        route = "guardian_approvals",
        titleRes = R.string.screen_guardian_approvals_title,
        icon = Icons.Default.CheckCircle,
    )

    /**
     * GroupCall reuses the one-to-one call title resource but has its own route with four required
     * path segments and no query.
     */
    object GroupCall : Screen(
        route = "group_call/{roomId}/{roomTitle}/{callType}/{mode}",
        titleRes = R.string.screen_call_title,
        icon = Icons.Default.Phone,
    ) {
        fun createRoute(roomId: String, roomTitle: String, callType: String, mode: String): String {
            // Only roomTitle is encoded. roomId, callType and mode go in as given, so none of them
            // may contain "/".
            val encodedTitle = URLEncoder.encode(roomTitle, "UTF-8")
            return "group_call/$roomId/$encodedTitle/$callType/$mode"
        }
    }
}
