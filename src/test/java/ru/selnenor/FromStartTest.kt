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
import androidx.compose.ui.test.onNodeWithContentDescription
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.model.SendCodeRequest
import ru.selnenor.data.model.VerifyCodeRequest
import org.junit.AfterClass
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
 * The jobs the start reaches: SelnenorApp and MainActivity with the Hilt graph as the program joins
 * them, against the backend stand-in. Sign-in is welcome, e-mail, the mailed code, a new user's
 * profile and the skipped permission steps, then the chat list; there a message from another user
 * is opened and answered. The stored session outlives a test's app in this JVM, so both jobs run
 * in one test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SelnenorApp::class)
class FromStartTest {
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

    private fun mailedCode(email: String): String {
        val mail = OkHttpClient().newCall(Request.Builder().url(server.url("_stub/codes?email=$email")).build()).execute()
        return JsonParser.parseString(mail.body!!.string()).asJsonObject["code"].asString
    }

    private fun signIn(email: String, username: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        compose.onNodeWithText(text(R.string.welcome_continue)).performClick()
        waitFor(text(R.string.auth_get_code))

        compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.onNodeWithText(text(R.string.auth_get_code)).performClick()
        waitFor(text(R.string.auth_sign_in))
        compose.onNode(hasSetTextAction()).performTextInput(mailedCode(email))

        waitFor(text(R.string.onboarding_next))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Anna")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(username)
        waitFor(text(R.string.onboarding_username_free))
        compose.onNodeWithText(text(R.string.onboarding_next)).performScrollTo().performClick()
        waitFor(text(R.string.action_not_now))
        compose.onNodeWithText(text(R.string.action_not_now)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.perm_wizard_warn_skip)).performClick()
        waitFor(text(Screen.Chats.titleRes))
    }

    /** Another user, outside the app: signs in and talks through the app's own API interfaces. */
    private fun otherUser(email: String): ChatApi {
        fun retrofit(token: String?) = Retrofit.Builder()
            .baseUrl(server.url())
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().apply { token?.let { header("Authorization", "Bearer $it") } }.build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val auth = retrofit(null).create(AuthApi::class.java)
        val token = runBlocking {
            auth.sendCode(SendCodeRequest(email))
            auth.verifyCode(VerifyCodeRequest(email, mailedCode(email))).body()!!.access_token
        }
        return retrofit(token).create(ChatApi::class.java)
    }

    @Test
    fun signInByMailedCodeThenAnswerAMessageFromAnotherUser() {
        signIn("anna@example.org", "anna_k")
        assertNotNull(runBlocking { compose.activity.tokenManager.accessToken.first() })

        val boris = otherUser("boris@example.org")
        val annaId = runBlocking { compose.activity.tokenManager.userId.first()!! }
        val room = runBlocking {
            val room = boris.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = annaId)).body()!!
            boris.sendMessage(room.id, SendMessageRequest(content = "Привет, Анна", clientId = "b1"))
            room
        }

        waitFor("Привет, Анна")
        compose.onNodeWithText("Привет, Анна").performClick()
        waitFor(compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_input_message_hint))
        compose.onNode(hasSetTextAction()).performTextInput("И тебе привет")
        compose.onNodeWithContentDescription(compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_action_send)).performClick()

        // The send's replies arrive on the main looper, which runs between the looks at the server.
        val deadline = System.currentTimeMillis() + 10_000
        while (runBlocking { boris.getMessages(room.id).body()?.messages.orEmpty().none { it.content == "И тебе привет" } }) {
            assertTrue(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
