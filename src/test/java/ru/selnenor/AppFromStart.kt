package ru.selnenor

import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.selnenor.call.ParentCallUiHost
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.data.BackendUrlSetting
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.model.CreateContactRequestRequest
import ru.selnenor.data.model.SendCodeRequest
import ru.selnenor.data.model.VerifyCodeRequest
import ru.selnenor.stub.backend.BackendStubServer
import ru.selnenor.stub.backend.StubSettings
import ru.selnenor.stub.backend.StubStore
import ru.selnenor.start.DeviceCodecs
import ru.selnenor.start.StartupProviders
import ru.selnenor.stub.camera.CameraStandIn
import ru.selnenor.stub.keystore.AndroidKeyStoreStandIn
import ru.selnenor.ui.navigation.Screen

/**
 * What the tests that start the app share: SelnenorApp and MainActivity with the Hilt graph as the
 * program joins them, against the backend stand-in on a free port. The stored session outlives a
 * test's app in the JVM, so a class signs in once ([signedIn]) and walks its jobs; each class runs
 * in a JVM of its own (surefire, classes named `*FromStartTest`).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SelnenorApp::class)
abstract class AppFromStart {
    companion object {
        /** How long a look at the screen or the server waits: generous, as a loaded machine is slow. */
        const val PATIENCE_MS = 30_000L

        lateinit var server: BackendStubServer

        @JvmStatic
        @BeforeClass
        fun startHost() {
            AndroidKeyStoreStandIn.install()
            CameraStandIn.install()
            server = BackendStubServer(StubSettings(port = 0)).start()
            System.setProperty(BackendUrlSetting.PROPERTY, server.url())
            System.setProperty(ParentCallUiHost.STUN_URL_PROPERTY, server.settings.stunUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopHost() {
            System.clearProperty(BackendUrlSetting.PROPERTY)
            System.clearProperty(ParentCallUiHost.STUN_URL_PROPERTY)
            server.stop()
        }
    }

    @get:Rule(order = 0)
    val providers = StartupProviders()

    @get:Rule(order = 0)
    val codecs = DeviceCodecs()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Compose's test rule resumes the composition unconfined, so a DataStore write can recompose it on
     * DataStore's own thread, which a device never does. A recomposition is answered as being on the
     * main thread, where a device runs it, so the lifecycle checks of what it composes (a NavHost's
     * back stack) hold; everything else asks the device's executor.
     */
    @Before
    fun recomposeAsOnTheMainThread() {
        val device = DefaultTaskExecutor()
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = device.executeOnDiskIO(runnable)
            override fun postToMainThread(runnable: Runnable) = device.postToMainThread(runnable)
            override fun isMainThread() = device.isMainThread ||
                Thread.currentThread().stackTrace.any { it.className.startsWith("androidx.compose.runtime.Recomposer") }
        })
    }

    fun text(id: Int) = compose.activity.getString(id)

    fun waitFor(label: String) =
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    /** Runs the main looper until [done] holds: replies that arrive on it run between the looks. */
    fun eventually(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + PATIENCE_MS
        while (!done()) {
            assertTrue(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** The sign-in mail's [field]: `code`, or `magic_token` for the login link. */
    fun mailedCode(email: String, field: String = "code"): String {
        val mail = OkHttpClient().newCall(Request.Builder().url(server.url("_stub/codes?email=$email")).build()).execute()
        return JsonParser.parseString(mail.body!!.string()).asJsonObject[field].asString
    }

    /** Reads or changes the stand-in's state under its lock, as only a test may. */
    fun <T> stubState(block: StubStore.() -> T): T = synchronized(server.context.store.lock) { server.context.store.block() }

    /** Marks [email]'s account as a test account, which only a test may: the premium test grant answers it alone. */
    fun markTestAccount(email: String = "anna@example.org") = stubState { userByEmail(email)!!.isTestAccount = true }

    /** Welcome (on a first start), e-mail, the mailed code, a new user's profile, the skipped permission steps. */
    fun signIn(email: String, username: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        compose.waitUntil(PATIENCE_MS) { listOf(R.string.welcome_continue, R.string.auth_get_code).any { compose.onAllNodes(hasText(text(it))).fetchSemanticsNodes().isNotEmpty() } }
        if (compose.onAllNodes(hasText(text(R.string.welcome_continue))).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText(text(R.string.welcome_continue)).performClick()
        }
        waitFor(text(R.string.auth_get_code))

        typeInStepField(email)
        compose.onNodeWithText(text(R.string.auth_get_code)).performClick()
        waitFor(text(R.string.auth_sign_in))
        typeInStepField(mailedCode(email))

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

    /** Types into the sign-in step's one field once it is there and editable, as a user waits for it. */
    private fun typeInStepField(input: String) {
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasSetTextAction()).performTextInput(input)
    }

    /**
     * Signs in through the UI unless this class's session is already stored; ends on the chat list.
     * The first cold start with a stored session passes the permission steps and picks the direct
     * connection in the push-transport chooser, as a user does once.
     */
    fun signedIn(email: String = "anna@example.org", username: String = "anna_k") {
        if (runBlocking { compose.activity.tokenManager.accessToken.first() } == null) return signIn(email, username)
        val chats = text(Screen.Chats.titleRes)
        compose.waitUntil(PATIENCE_MS) { listOf(chats, text(R.string.action_not_now)).any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        if (compose.onAllNodes(hasText(text(R.string.action_not_now))).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText(text(R.string.action_not_now)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.perm_wizard_warn_skip)).performClick()
            waitFor(text(R.string.push_transport_websocket_title))
            compose.onNodeWithText(text(R.string.push_transport_websocket_title)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.push_setup_continue)).performClick()
        }
        waitFor(chats)
    }

    fun myUserId(): String = runBlocking { compose.activity.tokenManager.userId.first()!! }

    /** A child device redeems a linking [code] (what the child app does); returns the child's id. */
    fun linkChild(code: String, name: String): String {
        val body = """{"code":"$code","name":"$name"}""".toRequestBody("application/json".toMediaType())
        return OkHttpClient().newCall(Request.Builder().url(server.url("_stub/family/link-child")).post(body).build()).execute().use {
            JsonParser.parseString(it.body!!.string()).asJsonObject["child_id"].asString
        }
    }

    /** Another user, outside the app: signs in by the mailed code and talks through the app's own API interfaces. */
    class OtherUser(val token: String, val retrofit: Retrofit) {
        val chat: ChatApi = retrofit.create(ChatApi::class.java)
        fun <T> api(type: Class<T>): T = retrofit.create(type)
    }

    private fun retrofit(token: String?) = Retrofit.Builder()
        .baseUrl(server.url())
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().apply { token?.let { header("Authorization", "Bearer $it") } }.build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun otherUser(email: String): OtherUser {
        val auth = retrofit(null).create(AuthApi::class.java)
        val token = runBlocking {
            auth.sendCode(SendCodeRequest(email))
            auth.verifyCode(VerifyCodeRequest(email, mailedCode(email))).body()!!.access_token
        }
        return OtherUser(token, retrofit(token))
    }

    /**
     * Makes [other] a contact of the signed-in user ([other] asks, the user's account approves), so
     * a private chat between them opens without a chat request to accept.
     */
    fun contact(other: OtherUser): OtherUser = other.also {
        runBlocking {
            // A contact already made (an earlier test of the class) refuses a second request.
            val request = it.api(ContactApi::class.java).createContactRequest(CreateContactRequestRequest(myUserId())).body() ?: return@runBlocking
            retrofit(compose.activity.tokenManager.accessToken.first()).create(ContactApi::class.java).approveContactRequest(request.requestId)
        }
    }
}
