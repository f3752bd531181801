package ru.selnenor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.flow.first
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import ru.selnenor.data.ThemeMode
import ru.selnenor.data.ThemePreferences
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.DevicesApi
import ru.selnenor.data.api.SetUsernameRequest
import ru.selnenor.ui.navigation.Screen

/**
 * The account and the chat list's tools from the start: the device announce after sign-in,
 * finding people to open a private chat, chat and user search, the theme switch,
 * the settings search, deleting the account and, last, this device signed out from
 * another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AccountFromStartTest : AppFromStart() {
    private val chatHint get() = compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_input_message_hint)

    /** Another user with a username, whom Anna can find. */
    private fun person(email: String, username: String) = otherUser(email).also {
        runBlocking { it.api(AuthApi::class.java).setUsername(SetUsernameRequest(username)) }
    }

    @Test
    fun a_theSignedInDeviceIsAnnounced() {
        signedIn()
        val me = myUserId()
        eventually { stubState { devices.values.any { it.userId == me && it.appVersion == "1.2.0" && it.deviceModel.isNotBlank() } } }
    }

    @Test
    fun b_findPeopleOpensAPrivateChat() {
        signedIn()
        val gleb = person("gleb@example.org", "gleb_m")
        waitFor(text(R.string.chats_new_message_find_people))
        // The empty list's button lies under the bottom bar on this host's small screen: its action is run.
        compose.onNodeWithText(text(R.string.chats_new_message_find_people)).performSemanticsAction(SemanticsActions.OnClick)
        // The sheet's text field keeps Compose from idling under Robolectric: the clock and the
        // main looper are driven by hand.
        compose.mainClock.autoAdvance = false
        fun until(done: () -> Boolean) = compose.waitUntil(PATIENCE_MS) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            done()
        }
        until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("gleb_m")
        until { compose.onAllNodesWithText("gleb_m", substring = true).fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithText("gleb_m", substring = true).onLast().performSemanticsAction(SemanticsActions.OnClick)
        until { compose.onAllNodesWithText(chatHint).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.autoAdvance = true
        eventually { runBlocking { gleb.chat.getRooms().body()?.rooms.orEmpty().any { room -> room.members.orEmpty().any { it.userId == myUserId() } } } }
    }

    @Test
    fun c_searchFindsAChatAndAUserByUsername() {
        signedIn()
        person("vera@example.org", "vera_s")
        compose.onNodeWithText(text(R.string.chats_search_bar_hint)).performClick()
        // Gleb has a chat with Anna by now, so he shows as a chat, not as a user to write to.
        compose.onNode(hasSetTextAction()).performTextInput("gleb")
        waitFor("gleb_m")
        compose.onNode(hasSetTextAction()).performTextReplacement("@vera_s")
        waitFor(text(R.string.chats_search_global_header))
        waitFor("vera_s")
    }

    @Test
    fun d_theMenuSwitchesToTheNightTheme() {
        signedIn()
        compose.onNodeWithContentDescription(text(R.string.action_more)).performClick()
        compose.onNodeWithText(text(R.string.chats_menu_night_mode)).performClick()
        compose.waitForIdle()
        assertEquals(ThemeMode.DARK, compose.activity.themeMode.value)
        assertEquals(ThemeMode.DARK, ThemePreferences(compose.activity, compose.activity.logCollector).getThemeMode())
    }

    @Test
    fun e_settingsSearchFindsAPageOrSaysNothingMatches() {
        signedIn()
        compose.onNodeWithText(text(Screen.Settings.titleRes)).performClick()
        waitFor(text(R.string.settings_hub_language_title))
        compose.onNode(hasSetTextAction()).performTextInput("qqq")
        waitFor(text(R.string.settings_search_no_results))
        compose.onNode(hasSetTextAction()).performTextReplacement(text(R.string.settings_hub_language_title))
        compose.onAllNodesWithText(text(R.string.settings_hub_language_title)).onLast().performClick()
        waitFor(text(R.string.language_native_ru))
    }

    @Test
    fun f_deletingTheAccountEndsTheSession() {
        signedIn()
        val me = myUserId()
        compose.onNodeWithText(text(Screen.Settings.titleRes)).performClick()
        compose.onNodeWithText(text(R.string.settings_delete_account_title)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.settings_delete_account_continue)).performClick()
        compose.onNodeWithText(text(R.string.settings_delete_account_forever)).performClick()
        waitFor(text(R.string.auth_get_code))
        assertNull(runBlocking { compose.activity.tokenManager.accessToken.first() })
        assertEquals(true, stubState { users[me]?.deleted })
    }

    @Test
    fun g_thisDeviceSignedOutFromAnotherEndsTheSessionHere() {
        signedIn("olga@example.org", "olga_m")
        val here = runBlocking { compose.activity.tokenManager.getOrCreatePushDeviceId() }
        runBlocking { otherUser("olga@example.org").api(DevicesApi::class.java).revokeDevice(here) }
        waitFor(text(R.string.auth_get_code))
        // Ended by the chat socket's session_revoked: no push transport runs here.
        assertTrue(ShadowLog.getLogsForTag("PushSystemDelegate").any { "event=session_revoked_push_received" in it.msg })
    }
}
