package ru.selnenor

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import org.junit.Test
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.BotApi
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.model.CreateContactRequestRequest
import ru.selnenor.ui.navigation.Screen

/**
 * People jobs from the start, one test each: contact requests answered from the chat list, a
 * contact blocked and unblocked in the privacy settings, a bot created after a name the form
 * refuses. Others write through the app's own API interfaces.
 */
class PeopleJobsFromStartTest : AppFromStart() {
    private fun click(label: String) {
        waitFor(label)
        compose.onNodeWithText(label).performClick()
    }

    /** A second session of the user's account, reading what the server holds. */
    private val anna by lazy { otherUser("anna@example.org") }
    private val contacts: ContactApi get() = anna.api(ContactApi::class.java)

    private fun OtherUser.id(): String = runBlocking { api(AuthApi::class.java).getMe().body()!!.user_id }

    @Test
    fun contactRequestsApprovedAndDeclinedFromTheChatList() {
        signedIn()
        val (ira, timur) = listOf("ira", "timur").map { name ->
            otherUser("$name@example.org").also { runBlocking { it.api(ContactApi::class.java).createContactRequest(CreateContactRequestRequest(myUserId())) } }
        }
        // The chat list loads the requests when the user comes back to it.
        compose.onNodeWithContentDescription(text(R.string.nav_contacts)).performClick()
        click(text(Screen.Chats.titleRes))
        click(text(R.string.chats_requests_section))
        click("ira")
        click(text(R.string.chats_request_approve))
        waitFor(text(R.string.chats_request_notice_approved))
        // The answered request's sheet closes before the next row can be tapped.
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(hasText(text(R.string.chats_request_decline))).fetchSemanticsNodes().isEmpty() }
        click("timur")
        click(text(R.string.chats_request_decline))
        val (iraId, timurId) = ira.id() to timur.id()
        eventually {
            val mine = runBlocking { contacts.getContacts().body()!!.contacts }.map { it.userId }
            iraId in mine && timurId !in mine && runBlocking { contacts.getContactRequests().body()!!.incoming }.isEmpty()
        }
    }

    @Test
    fun contactBlockedThenUnblocked() {
        signedIn()
        val gleb = contact(otherUser("gleb@example.org"))
        compose.onNodeWithText(text(Screen.Settings.titleRes)).performClick()
        waitFor(text(R.string.settings_hub_privacy_title))
        compose.onNodeWithText(text(R.string.settings_hub_privacy_title)).performScrollTo().performClick()
        waitFor(text(R.string.blocked_users_title))
        compose.onNodeWithText(text(R.string.blocked_users_title)).performScrollTo().performClick()
        // The picker offers the contacts the screen has loaded: it opens empty while they load.
        compose.waitUntil(PATIENCE_MS) {
            compose.onNodeWithText(text(R.string.blocked_users_add)).performClick()
            compose.onAllNodes(hasText("gleb")).fetchSemanticsNodes().isNotEmpty().also { if (!it) Espresso.pressBack() }
        }
        click("gleb")
        val glebId = gleb.id()
        eventually { runBlocking { contacts.getBlockedUsers().body()!!.blocked }.any { it.userId == glebId } }
        click(text(R.string.blocked_users_unblock))
        eventually { runBlocking { contacts.getBlockedUsers().body()!!.blocked }.isEmpty() }
    }

    @Test
    fun botCreatedAfterAnInvalidName() {
        signedIn()
        compose.onNodeWithContentDescription(text(R.string.action_more)).performClick()
        click(text(R.string.bots_title))
        compose.onNodeWithContentDescription(text(R.string.bots_create)).performClick()
        waitFor(text(R.string.bots_create_title))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("1bot")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Погода")
        waitFor(text(R.string.bots_err_username_start_letter))
        compose.onNode(hasText(text(R.string.bots_create)) and hasClickAction()).assertIsNotEnabled()

        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("weather_bot")
        compose.onNode(hasText(text(R.string.bots_create)) and hasClickAction()).performClick()
        waitFor(text(R.string.bots_created_title))
        eventually { runBlocking { anna.api(BotApi::class.java).listBots().body()!!.bots }.any { it.username == "weather_bot" } }
    }
}
