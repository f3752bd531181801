package ru.selnenor

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import dagger.hilt.android.EntryPointAccessors
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.selnenor.call.ParentCallUiHost
import ru.selnenor.call.ui.CallUiRuntime
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.model.SendCodeRequest
import ru.selnenor.push.core.notification.PushMessageActionRuntime
import ru.selnenor.push.core.websocket.WebSocketPushRuntime
import ru.selnenor.ui.navigation.Screen

/**
 * What MainActivity and SelnenorApp take in from the start: a magic login link, the runtimes
 * the start wires, the cold-start warm-up, push re-registration on resume and on a
 * validated network, the update check, notification extras, call hand-offs and
 * the permission helpers' system and vendor screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class EntryFromStartTest : AppFromStart() {
    /**
     * A getter, so each use reads compose.activity afresh; it serves as the Context for system
     * services and for setClass in launch.
     */
    private val context: Context get() = compose.activity

    /**
     * The rule's activity is finished before the new one starts. setClass points the intent at
     * MainActivity and keeps the action, data and extras the caller built. use closes the scenario
     * once check returns, so each call runs one activity through its check.
     */
    private fun launch(intent: Intent, check: () -> Unit) {
        compose.activity.finish()
        ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java)).use { check() }
    }

    /**
     * Counts the server's push subscriptions whose key starts with the signed-in user's id and a
     * '|'. For a user id u7, a key 'u7|x' counts but 'u70|x' does not, thanks to the separator.
     */
    private fun mySubscriptions() = myUserId().let { me -> stubState { pushSubs.keys.count { it.startsWith("$me|") } } }

    @Test
    fun a_aMagicLinkSignsInAndAWrongOneIsRefused() {
        // The test starts from the welcome screen with no session, and continuing moves past it
        // before either link is opened.
        waitFor(text(R.string.welcome_continue))
        compose.onNodeWithText(text(R.string.welcome_continue)).performClick()
        // Anna's account exists and is set up; the link is mailed with a fresh code. Her premium is
        // set on the server with no event, so only a refresh tells the app (the warm-up below).
        val anna = otherUser("anna@example.org")
        // 86_400 seconds is one day, so the premium end lies a day ahead of the moment the link is
        // followed.
        stubState { userByEmail("anna@example.org")!!.premiumUntil = Instant.now().plusSeconds(86_400) }
        // Both calls use the other session's own API client. The code sent here is what mailedCode
        // reads back below.
        runBlocking {
            anna.api(AuthApi::class.java).skipOnboarding()
            anna.api(AuthApi::class.java).sendCode(SendCodeRequest("anna@example.org"))
        }
        // A VIEW intent on the login URL, carrying the token in the t query parameter.
        fun link(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/auth/login?t=$token"))

        // An unknown token must show the magic-link error instead of signing in. The mailed token
        // then has to reach the chat list.
        launch(link("not-a-token")) { waitFor(text(R.string.auth_magic_link_error)) }
        launch(link(mailedCode("anna@example.org", "magic_token"))) { waitFor(text(Screen.Chats.titleRes)) }
        // The sign-in ends even though its screen leaves the composition once the user id lands.
        assertEquals(stubState { userByEmail("anna@example.org")!!.id }, runBlocking { compose.activity.tokenManager.getUserIdSync() })
    }

    @Test
    fun b_theStartWiresTheCallHostPushRuntimesAndPhoneAccount() {
        signedIn()
        // Each check reads a process-wide holder, so these pass only if the start filled them. The
        // Telecom check needs at least one registered phone account.
        assertTrue(CallUiRuntime.hostOrNull() is ParentCallUiHost)
        assertNotNull(PushMessageActionRuntime.environmentOrNull())
        assertNotNull(WebSocketPushRuntime.hostConfig)
        assertTrue(shadowOf(context.getSystemService(TelecomManager::class.java)).allPhoneAccounts.isNotEmpty())
    }

    @Test
    fun c_aColdStartRefreshesPremiumWithNoScreenOpened() {
        signedIn()
        // The premium repository comes from the application-level Hilt entry point rather than
        // from a screen. eventually polls until the state loaded at start reports premium.
        val premium = EntryPointAccessors.fromApplication(context, SelnenorApp.PremiumEntryPoint::class.java).premiumRepository()
        eventually { premium.current.isPremium }
    }

    @Test
    fun d_pushIsRegisteredAgainOnResumeAndOnAValidatedNetwork() {
        signedIn()
        eventually { mySubscriptions() == 1 }
        // Clearing the server's subscriptions before each trigger means a count back at one must
        // come from a registration made after the clear.
        stubState { pushSubs.clear() }
        // Dropping to STARTED and back to RESUMED replays the resume callback without recreating
        // the activity.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        eventually { mySubscriptions() == 1 }

        stubState { pushSubs.clear() }
        // A capabilities object carrying VALIDATED is handed to every network callback the app
        // registered, as the system does when a network passes validation.
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), validated) }
        eventually { mySubscriptions() == 1 }
    }

    @Test
    fun e_theUpdateCheckAsksTheStore() {
        signedIn()
        // The check is observed only through its log line under the StoreUpdate tag, which must
        // include availability=1.
        eventually { ShadowLog.getLogsForTag("StoreUpdate").any { "event=store_update_checked availability=1" in it.msg } }
    }

    @Test
    fun f_notificationExtrasOpenAChatTheContactsAndGuardianApprovals() {
        signedIn()
        val boris = contact(otherUser("boris@example.org"))
        // The room is created from the contact's side with the signed-in user as target; its id is
        // what the chat extra carries.
        val room = runBlocking { boris.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!! }
        // Each launch carries extras only, with no action. The chat extra must open the chat (its
        // input hint appears), the contacts flag must select the contacts item, and the guardian
        // flag must show the approvals subtitle.
        launch(Intent().putExtra("extra_chat_room_id", room.id).putExtra("extra_chat_room_name", "Борис")) {
            waitFor(compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_input_message_hint))
        }
        launch(Intent().putExtra("extra_open_contacts", true)) {
            compose.waitUntil(PATIENCE_MS) {
                // Pairing the text with isSelected separates the selected contacts item from other
                // nodes showing the same title.
                compose.onAllNodes(hasText(text(Screen.Contacts.titleRes)) and isSelected()).fetchSemanticsNodes().isNotEmpty()
            }
        }
        launch(Intent().putExtra("extra_open_guardian_approvals", true)) { waitFor(text(R.string.guardian_approvals_subtitle)) }
    }

    @Test
    fun g_callHandOffsOpenTheCallScreensAndClearTheirNotifications() {
        signedIn()
        // The hand-offs are checked with the keyguard reported as locked.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        // Three notifications are posted on the calls channel before any hand-off. The final
        // assertion requires all three ids to be gone, though only 7301 is passed in an extra.
        listOf(7001, 7201, 7301).forEach {
            notifications.notify(it, NotificationCompat.Builder(context, "calls").setSmallIcon(R.mipmap.ic_launcher).build())
        }
        // True while the notification manager's shadow still holds a notification under that id.
        fun shown(id: Int) = shadowOf(notifications).getNotification(id) != null

        // An incoming call, a missed-call callback and a group call are opened in turn. Each check
        // waits for the caller, peer or room title its extras carry.
        launch(Intent().putExtra("extra_call_id", "c1").putExtra("extra_caller_id", "u1").putExtra("extra_caller_name", "Борис")) {
            waitFor("Борис")
        }
        launch(Intent().putExtra("extra_callback_peer_id", "u2").putExtra("extra_callback_peer_name", "Вера").putExtra("extra_missed_call_notification_id", 7301)) {
            waitFor("Вера")
        }
        launch(Intent().putExtra("extra_group_call_room_id", "r1").putExtra("extra_group_call_room_title", "Семья")) {
            waitFor("Семья")
        }
        assertEquals(listOf(false, false, false), listOf(7001, 7201, 7301).map(::shown))
    }

    @Test
    fun h_permissionHelpersOpenTheSystemAndVendorScreens() {
        signedIn()
        val activity = compose.activity
        // The activity's shadow records the permission requests and started intents that the
        // helpers below produce.
        val shadow = shadowOf(activity)
        // Run on the UI thread because the helpers start activities and request permissions.
        compose.runOnUiThread {
            activity.openAppInfo()
            activity.requestFullScreenIntentPermission()
            activity.openMiuiPermissionSettings()
            activity.openMiuiAutostartSettings()
            activity.openAutostartSettings()
            activity.requestNotificationAccess()
        }
        // The first notification-access request asks for POST_NOTIFICATIONS at runtime, and that
        // must be the only permission in the request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission?.requestedPermissions?.single())
        // Asked once already: the second time opens the notification settings instead.
        compose.runOnUiThread { activity.requestNotificationAccess() }
        // Drains every started intent and keys each one by its explicit component class, or by its
        // action when it has none. A set makes the comparison ignore order and repeats.
        val started = generateSequence { shadow.nextStartedActivity }.map { it.component?.className ?: it.action }.toSet()
        // The expected set mixes system settings actions, vendor component classes and the action
        // of the runtime permission request intent.
        assertEquals(
            setOf(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                "com.miui.permcenter.permissions.PermissionsEditorActivity",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
                "com.android.coloros.safecenter.permission.startup.FakeActivity",
                "android.content.pm.action.REQUEST_PERMISSIONS",
                Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            ),
            started,
        )
    }
}
