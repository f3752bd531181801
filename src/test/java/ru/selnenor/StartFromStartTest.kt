/*
 * Runs the app from launch through its background paths, with the methods in name order. The a_ to
 * h_ prefixes set that order, and c_ does not sign in: it expects the session left by the earlier
 * tests. Each test drives the Compose UI or a platform hook, then checks the result somewhere
 * else: in the test server's state, the notification or work manager, the package manager, the
 * token store or the chat database. Calls are driven by a CallSignalHandler authenticated as
 * another user. Concurrent API calls come from a two-thread pool.
 */
package ru.selnenor

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.selnenor.call.core.signaling.CallSignalAuthProvider
import ru.selnenor.call.core.signaling.CallSignalHandler
import ru.selnenor.call.RecordingCallLogger
import ru.selnenor.call.core.model.CallSignalTypes
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.push.core.worker.PushFcmRetryWorker
import ru.selnenor.service.ParentFirebaseMessagingService
import ru.selnenor.service.ParentRuStoreMessagingService
import ru.selnenor.ui.navigation.Screen
import ru.selnenor.ui.splash.SplashGate

/**
 * The start, the session and the background runtime, in the order a user meets them: the first
 * screen releases the splash, a chosen push transport keeps the setup steps away, live sync counts
 * unread and notifies missed calls, the boot and foreground hooks run, chat links open the chat,
 * concurrent 401s share one refresh, and a sign-out revokes push and wipes the session before a
 * second account signs in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartFromStartTest : AppFromStart() {
    /**
     * As a getter, the title is resolved against the current activity each time it is used.
     */
    private val chats get() = text(Screen.Chats.titleRes)

    @Test
    fun a_theWelcomeScreenReleasesTheSplash() {
        waitFor(text(R.string.welcome_continue))
        // SplashGate records which screen released the splash, and the welcome screen must be that
        // source.
        assertEquals(SplashGate.Source.Auth, SplashGate.releasedBy)
        signedIn()
    }

    @Test
    fun b_aChosenTransportKeepsThePermissionStepsAndChooserAway() {
        // The stored session's first start passes them once, choosing the direct connection.
        signedIn()
        // A stored push token shows a transport was chosen during the first start.
        eventually { runBlocking { compose.activity.tokenManager.getPushToken() } != null }
    }

    @Test
    fun c_theNextStartOpensTheChatList() {
        // The next start may show a not-now prompt or go straight to the chat list. Either one
        // counts as started, and then the list must appear.
        compose.waitUntil(PATIENCE_MS) { listOf(chats, text(R.string.action_not_now)).any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        waitFor(chats)
    }

    @Test
    fun d_liveMessagesCountAsUnreadAndMissedCallsNotify() {
        signedIn()
        val boris = contact(otherUser("boris@example.org"))
        val room = runBlocking { boris.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!! }
        runBlocking { boris.chat.sendMessage(room.id, SendMessageRequest(content = "Ты дома?", clientId = "b1")) }
        // Read once, so the next message is the one unread.
        waitFor("Ты дома?")
        compose.onNodeWithText("Ты дома?").performClick()
        waitFor(compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_input_message_hint))
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(chats)
        runBlocking { boris.chat.sendMessage(room.id, SendMessageRequest(content = "Позвоню", clientId = "b2")) }
        waitFor("Позвоню")
        // The unread badge must show one, for the second message only.
        waitFor("1")

        // A call that Boris gives up before it is answered reaches Anna as a missed call by sync.
        val signals = CallSignalHandler(
            auth = object : CallSignalAuthProvider {
                // Authenticates as the other user, so the call comes from them.
                override suspend fun accessToken(): String? = boris.token
            },
            baseUrlProvider = { server.url() },
            log = RecordingCallLogger(),
        )
        runBlocking {
            // The whole exchange is bounded by PATIENCE_MS, so a missing ringing reply fails the
            // test instead of hanging it.
            withTimeout(PATIENCE_MS) {
                assertTrue(signals.ensureConnected())
                signals.sendSignal("call_initiate", callId = "", calleeId = myUserId(), callType = "audio")
                // Waits for the ringing reply, which carries the call id the hangup needs.
                val ringing = signals.incomingSignal.first { it.type == "call_ringing" }
                signals.sendSignal(CallSignalTypes.HANGUP, callId = ringing.callId)
            }
        }
        val notifications = compose.activity.getSystemService(NotificationManager::class.java)
        // A call hung up before it is answered must post a notification through sync.
        eventually { shadowOf(notifications).allNotifications.isNotEmpty() }
        // Disconnecting keeps the socket from outliving the test.
        signals.disconnect()
    }

    @Test
    fun e_bootAndNewTokensScheduleThePushRetryAndTheForegroundReportsPresence() {
        signedIn()
        // The process must be at least STARTED, the foreground state in which presence is reported
        // as online.
        assertTrue(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        val boris = otherUser("boris@example.org")
        eventually { runBlocking { boris.chat.getPeerProfile(myUserId()).body()?.isOnline == true } }

        val work = WorkManager.getInstance(compose.activity)
        // The broadcast is limited to this package. The boot hook must enqueue the one-time push
        // retry.
        compose.activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(compose.activity.packageName))
        eventually { work.getWorkInfosForUniqueWork(PushFcmRetryWorker.ONE_TIME_WORK_NAME).get().isNotEmpty() }

        // A new token that cannot be registered on this host schedules that transport's retry.
        Robolectric.buildService(ParentFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token")
        // Robolectric builds each messaging service directly, and the test calls onNewToken by
        // hand. Both transports' retries must then be scheduled.
        Robolectric.buildService(ParentRuStoreMessagingService::class.java).create().get().onNewToken("rustore-token")
        eventually {
            listOf(PushFcmRetryWorker.WORK_NAME, PushFcmRetryWorker.RUSTORE_WORK_NAME).all { work.getWorkInfosForUniqueWork(it).get().isNotEmpty() }
        }
    }

    @Test
    fun f_aChatLinkOpensTheChat() {
        signedIn()
        val boris = contact(otherUser("boris@example.org"))
        val room = runBlocking { boris.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!! }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("selnenor://chat/${room.id}?title=Boris"))
        val context: Context = compose.activity
        // Both the custom-scheme link and the https link must resolve to MainActivity.
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        assertEquals(
            MainActivity::class.java.name,
            context.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/chat/${room.id}")), 0)?.activityInfo?.name,
        )

        // While the app is open (singleTop), the link arrives by onNewIntent. The test's scenario
        // tracks the activity by its launch intent, which is put back once the chat has opened.
        val hint = compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_input_message_hint)
        // Keeps the launch intent so it can be restored after the new intent replaced it.
        val launchIntent = compose.activity.intent
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(link))
        }
        try {
            waitFor(hint)
        } finally {
            // Running this in finally restores the intent even when the chat never opens.
            compose.runOnUiThread { compose.activity.intent = launchIntent }
        }

        compose.activity.finish()
        // A cold start with the link as its launch intent must open the chat as well.
        ActivityScenario.launch<MainActivity>(link.setClass(context, MainActivity::class.java)).use { waitFor(hint) }
    }

    @Test
    fun g_concurrentUnauthorizedRequestsShareOneRefresh() {
        signedIn()
        val tokens = compose.activity.tokenManager
        // Keeps the real refresh token and pairs it with an invalid access token, so both calls
        // get a 401 and need a refresh.
        val refresh = runBlocking { tokens.refreshToken.first()!! }
        runBlocking { tokens.saveTokens("expired", refresh) }
        val api = compose.activity.authApi
        val pool = Executors.newFixedThreadPool(2)
        // Makes two getMe calls at once on separate threads, and each must end with 200 after the
        // shared refresh.
        val answers = List(2) { pool.submit<Int> { runBlocking { api.getMe().code() } } }.map { it.get() }
        pool.shutdown()
        assertEquals(listOf(200, 200), answers)
        // The stored access token must have been replaced by the refreshed one.
        assertNotEquals("expired", runBlocking { tokens.accessToken.first() })
    }

    @Test
    fun h_aSecondAccountSignsInAfterASignOut() {
        signedIn()
        val me = myUserId()
        // Push subscriptions are keyed by the user id followed by '|', and this checks for any key
        // of this user.
        fun pushRegistered() = stubState { pushSubs.keys.any { it.startsWith("$me|") } }
        val chats = EntryPointAccessors.fromApplication(compose.activity, SelnenorApp.ChatMigrationEntryPoint::class.java).appChatDatabase().chatDao()
        // Waits for both push registration and cached chats first, so their absence after sign-out
        // proves the wipe.
        eventually { pushRegistered() && runBlocking { chats.getAllIds() }.isNotEmpty() }
        compose.onAllNodesWithText(text(Screen.Settings.titleRes)).onLast().performClick()
        compose.onNodeWithText(text(R.string.profile_logout_button)).performScrollTo().performClick()
        // Clicks the last node carrying the confirm text.
        compose.onAllNodesWithText(text(R.string.profile_logout_confirm)).onLast().performClick()
        waitFor(text(R.string.auth_get_code))
        // Signing out revoked the push registration and wiped the cached chats.
        assertFalse(pushRegistered())
        assertTrue(runBlocking { chats.getAllIds() }.isEmpty())
        // A different account must then sign in on the same wiped app.
        signIn("vera@example.org", "vera_s")
    }
}
