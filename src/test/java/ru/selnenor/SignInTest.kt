package ru.selnenor

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.selnenor.data.BackendUrlSetting
import ru.selnenor.stub.backend.BackendStubServer
import ru.selnenor.stub.backend.StubSettings
import ru.selnenor.stub.keystore.AndroidKeyStoreStandIn
import ru.selnenor.ui.navigation.Screen

/**
 * Sign-in from the start: SelnenorApp and MainActivity with the Hilt graph as the program joins
 * them, against the backend stand-in: welcome, e-mail, the mailed code, a new user's profile and
 * the skipped permission steps, then the chat list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SelnenorApp::class)
class SignInTest {
    companion object {
        private lateinit var server: BackendStubServer

        @JvmStatic
        @BeforeClass
        fun startHost() {
            AndroidKeyStoreStandIn.install()
            server = BackendStubServer(StubSettings(port = 0)).start()
            System.setProperty(BackendUrlSetting.PROPERTY, server.url())
        }

        @JvmStatic
        @AfterClass
        fun stopHost() {
            System.clearProperty(BackendUrlSetting.PROPERTY)
            server.stop()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = compose.activity.getString(id)

    private fun waitFor(label: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInByMailedCodeReachesTheChatList() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        compose.onNodeWithText(text(R.string.welcome_continue)).performClick()
        waitFor(text(R.string.auth_get_code))

        compose.onNode(hasSetTextAction()).performTextInput("anna@example.org")
        compose.onNodeWithText(text(R.string.auth_get_code)).performClick()
        waitFor(text(R.string.auth_sign_in))

        val mail = OkHttpClient().newCall(Request.Builder().url(server.url("_stub/codes?email=anna@example.org")).build()).execute()
        val code = JsonParser.parseString(mail.body!!.string()).asJsonObject["code"].asString
        compose.onNode(hasSetTextAction()).performTextInput(code)
        waitFor(text(R.string.onboarding_next))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Anna")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("anna_k")
        waitFor(text(R.string.onboarding_username_free))
        compose.onNodeWithText(text(R.string.onboarding_next)).performScrollTo().performClick()
        waitFor(text(R.string.action_not_now))
        compose.onNodeWithText(text(R.string.action_not_now)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.perm_wizard_warn_skip)).performClick()
        waitFor(text(Screen.Chats.titleRes))

        assertNotNull(runBlocking { compose.activity.tokenManager.accessToken.first() })
    }
}
