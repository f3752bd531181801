package ru.selnenor

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.espresso.Espresso
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.chat.core.premium.PremiumApi
import ru.selnenor.chat.core.premium.TestGrantRequest
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.api.FamilyApi
import ru.selnenor.data.api.GenerateCodeRequest
import ru.selnenor.data.model.CreateContactRequestRequest
import ru.selnenor.ui.navigation.Screen

/**
 * Settings jobs from the start: the chat text size reaches the message bubbles, a privacy
 * exception is added, and a child device is linked with the family event of the chat
 * socket shown on the link-code screen and the dashboard. The linking runs first: only the
 * first start of the class signs in afresh, with no push transport chosen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SettingsFromStartTest : AppFromStart() {
    private fun openSettings(row: Int) {
        compose.onNodeWithText(text(Screen.Settings.titleRes)).performClick()
        waitFor(text(row))
        compose.onNodeWithText(text(row)).performScrollTo().performClick()
    }

    @Test
    fun largestChatTextSizeScalesTheMessageText() {
        signedIn()
        val vera = contact(otherUser("vera@example.org")).chat
        runBlocking {
            val room = vera.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!
            vera.sendMessage(room.id, SendMessageRequest(content = "Крупный текст", clientId = "v1"))
        }
        openSettings(R.string.settings_hub_chats_title)
        waitFor(text(R.string.settings_chats_text_size_title))
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }

        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(text(Screen.Chats.titleRes)).performClick()
        waitFor("Крупный текст")
        compose.onNodeWithText("Крупный текст").performClick()
        waitFor(compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_input_message_hint))
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onAllNodesWithText("Крупный текст").onFirst()
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(14f * 1.3f, layouts.first().layoutInput.style.fontSize.value, 0.01f)
    }

    @Test
    fun privacyExceptionAlwaysAllowIsAdded() {
        signedIn()
        // Gleb becomes a contact (his request, accepted from Anna's other session), and Anna's
        // premium is granted by the stand-in's test route to her test account: exceptions are a
        // premium feature.
        val gleb = otherUser("gleb@example.org")
        val anna = otherUser("anna@example.org")
        runBlocking {
            gleb.api(ContactApi::class.java).createContactRequest(CreateContactRequestRequest(myUserId()))
            val contacts = anna.api(ContactApi::class.java)
            contacts.approveContactRequest(contacts.getContactRequests().body()!!.incoming.single().requestId)
            markTestAccount()
            anna.api(PremiumApi::class.java).testGrant(TestGrantRequest(30, "premium"))
            // What the app's cold start does for a premium user.
            EntryPointAccessors.fromApplication(compose.activity, SelnenorApp.PremiumEntryPoint::class.java)
                .premiumRepository().refresh()
        }
        openSettings(R.string.settings_hub_privacy_title)
        waitFor(text(R.string.privacy_add_exceptions))
        compose.onAllNodesWithText(text(R.string.privacy_add_exceptions)).onFirst().performScrollTo().performClick()
        waitFor(text(R.string.privacy_exc_always_allow))
        // The picker offers the contacts the screen has loaded: it opens empty while they load.
        compose.waitUntil(PATIENCE_MS) {
            compose.onAllNodesWithText(text(R.string.action_add)).onFirst().performClick()
            compose.onAllNodes(hasText("gleb")).fetchSemanticsNodes().isNotEmpty().also { if (!it) Espresso.pressBack() }
        }
        compose.onNodeWithText("gleb").performClick()

        eventually {
            runBlocking { anna.api(AuthApi::class.java).getPrivacyExceptions("last_seen").body() }
                ?.exceptions.orEmpty().any { it.kind == "always_allow" }
        }
        waitFor("gleb")
    }

    @Test
    fun childDevicesLinkedShowWithoutAPush() {
        signedIn()
        openSettings(R.string.dashboard_link_device)
        waitFor(text(R.string.linkcode_pin_skip_btn))
        compose.onNodeWithText(text(R.string.linkcode_pin_skip_btn)).performClick()
        val sixDigits = SemanticsMatcher("a linking code") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{6}")) }
        }
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(sixDigits).fetchSemanticsNodes().isNotEmpty() }
        val code = compose.onAllNodes(sixDigits).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text

        // The child device redeems the code; no push transport is chosen, so only the chat socket
        // tells the app.
        linkChild(code, "Миша")
        waitFor(text(R.string.linkcode_success_title))
        waitFor("Миша")
        compose.onNodeWithText(text(R.string.action_done)).performClick()

        compose.onNodeWithText(text(Screen.Children.titleRes)).performClick()
        waitFor("Миша")
        val second = runBlocking {
            otherUser("anna@example.org").api(FamilyApi::class.java).generateLinkingCode(GenerateCodeRequest("")).body()!!.code
        }
        linkChild(second, "Саша")
        waitFor("Саша")
    }
}
