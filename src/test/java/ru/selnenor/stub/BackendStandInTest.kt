package ru.selnenor.stub

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.database.AppChatDatabase
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.model.SendCodeRequest
import ru.selnenor.data.model.VerifyCodeRequest
import ru.selnenor.stub.backend.BackendStubServer
import ru.selnenor.stub.backend.StubSettings

/** The app's sign-in calls and ChatRepository against the backend stand-in: two users talk. */
@RunWith(RobolectricTestRunner::class)
class BackendStandInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = BackendStubServer(StubSettings(port = 0)).start()

    @After
    fun stopServer() = server.stop()

    private fun client(token: String? = null) = OkHttpClient.Builder().apply {
        if (token != null) addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
    }.build()

    private fun <T> api(type: Class<T>, token: String? = null): T = Retrofit.Builder()
        .baseUrl(server.url())
        .client(client(token))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(type)

    /** Signs in by e-mail code, reading the code the stand-in "mailed". */
    private suspend fun signIn(email: String): String {
        val auth = api(AuthApi::class.java)
        assertTrue(auth.sendCode(SendCodeRequest(email)).isSuccessful)
        val mail = client().newCall(Request.Builder().url(server.url("_stub/codes?email=$email")).build()).execute()
        val code = JsonParser.parseString(mail.body!!.string()).asJsonObject["code"].asString
        return auth.verifyCode(VerifyCodeRequest(email, code)).body()!!.access_token
    }

    private fun repository(token: String): ChatRepository {
        val db = Room.inMemoryDatabaseBuilder(context, AppChatDatabase::class.java).allowMainThreadQueries().build()
        return ChatRepository(
            api = api(ChatApi::class.java, token),
            writer = MessageWriter(db),
            chatDao = db.chatDao(),
            messageDao = db.messageDao(),
            logger = ChatCoreLogger.AndroidLogger,
            chatDraftDao = db.chatDraftDao(),
        )
    }

    @Test
    fun signedInUsersExchangeAMessage() = runBlocking {
        val aliceToken = signIn("alice@family.test")
        val bobToken = signIn("bob@family.test")
        val bobId = api(AuthApi::class.java, bobToken).getMe().body()!!.user_id

        val alice = repository(aliceToken)
        val room = alice.getOrCreatePrivateRoom(bobId).getOrThrow()
        val sent = alice.sendMessage(room.id, "привет").getOrThrow()

        val seenByBob = repository(bobToken).getMessages(room.id).getOrThrow().messages.orEmpty()
        assertEquals(listOf(sent.id), seenByBob.map { it.id })
        assertEquals("привет", seenByBob.single().content)
    }
}
