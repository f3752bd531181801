/*
 * Drives ChatRepository through a Retrofit ChatApi pointed at a loopback HTTP server and through
 * the DAOs of an in-memory Room database. The server answers with canned JSON: refusals with codes
 * 409, 402 and 403 for the role, reaction and attachment calls, and a two-message page for the
 * message list. Tests check how each refusal reaches callers: as a failed Result carrying
 * ChatHttpException, as the PremiumRequired value, or as VoiceMessagesNotAllowedException. They
 * also check that a fetched page is cached oldest first and sets the room preview, and that drafts
 * round-trip. setUp builds the server, database and repository anew for every test, and tearDown
 * closes them.
 */
package ru.selnenor.chat.core.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.api.ChatHttpException
import ru.selnenor.chat.core.database.AppChatDatabase
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.AddReactionResult

/** ChatRepository against a local HTTP server and an in-memory chat database. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private lateinit var db: AppChatDatabase
    private lateinit var repository: ChatRepository

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The JDK server matches contexts by longest path prefix, so the reactions context here
        // wins over the shorter /chat/rooms/r1/messages context below.
        server.createContext("/chat/rooms/r1/members/u2/role") { it.reply(409, """{"error":"last_admin","message":"last admin"}""") }
        server.createContext("/chat/rooms/r1/messages/m1/reactions") { it.reply(402, """{"error":"premium_required"}""") }
        server.createContext("/chat/rooms/r1/attachments") { exchange ->
            exchange.requestBody.readBytes()
            exchange.reply(403, """{"error":"voice_messages_restricted"}""")
        }
        server.createContext("/chat/rooms/r1/messages") { exchange ->
            exchange.reply(200, """{"messages":[$MESSAGE_2,$MESSAGE_1],"has_more":false}""")
        }
        server.start()
        // The tests call DAOs on the test thread inside runBlocking, and Room rejects queries on
        // the main thread unless this is set.
        db = Room.inMemoryDatabaseBuilder(context, AppChatDatabase::class.java).allowMainThreadQueries().build()
        val api = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ChatApi::class.java)
        repository = ChatRepository(
            api = api,
            writer = MessageWriter(db),
            chatDao = db.chatDao(),
            messageDao = db.messageDao(),
            logger = ChatCoreLogger.AndroidLogger,
            chatDraftDao = db.chatDraftDao(),
        )
    }

    @After
    fun tearDown() {
        db.close()
        server.stop(0)
    }

    /**
     * Sends JSON with an exact Content-Length taken from the UTF-8 bytes; closing the body
     * completes the exchange.
     */
    private fun HttpExchange.reply(code: Int, text: String) {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    @Test
    fun refusedCallsComeBackAsTheResultsCallersRead() = runBlocking {
        // The server refuses with 409 and error last_admin; the failed Result must carry that
        // code, with the error field as its message.
        val role = repository.setMemberRole("r1", "u2", "member")
        // The cast fails the test if the call succeeded or failed with some other exception type.
        val error = role.exceptionOrNull() as ChatHttpException
        assertEquals(409, error.code)
        // SetMemberRoleSuspend tells the last-admin refusal apart by this message.
        assertEquals("last_admin", error.message)

        // The 402 premium_required answer comes back as the PremiumRequired value, not as an
        // exception.
        assertEquals(AddReactionResult.PremiumRequired, repository.addReaction("r1", "m1", "🦄"))

        // A 2,048-byte file in the cache folder, used as the voice recording to upload.
        val voice = File(context.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val progress = mutableListOf<Int>()
        val sent = repository.sendAttachment(
            roomId = "r1",
            caption = "",
            file = voice,
            mimeType = "audio/mp4",
            mediaType = "voice",
            onProgress = { progress += it },
            durationMs = 1200,
            waveformSamples = byteArrayOf(1, 2, 3),
        )
        // A 403 with voice_messages_restricted maps to VoiceMessagesNotAllowedException, yet
        // progress still ends at 100 because the server read the whole body first.
        assertTrue(sent.exceptionOrNull() is VoiceMessagesNotAllowedException)
        assertEquals(100, progress.last())
    }

    @Test
    fun fetchedPageIsCachedAndReadBackOldestFirst() = runBlocking {
        // The room row has to exist first; snapshotRooms is then expected to return exactly this
        // one room, carrying the preview.
        db.chatDao().upsert(ChatEntity(id = "r1", type = "private", title = "Anna"))
        // The limit of 30 is above the two messages served, and has_more false must reach hasMore.
        val page = repository.getMessages("r1", limit = 30).getOrThrow()

        assertEquals(2, page.messages?.size)
        assertFalse(repository.hasMore.value)
        // Reads the cache directly, bounded by the repository's tail cap.
        val cached = repository.observeCachedMessagesNow("r1", ChatRepository.TAIL_CAP_MESSAGES)
        assertEquals(listOf("m1", "m2"), cached.map { it.id })
        // The newest message of the page becomes the room's preview.
        assertEquals("second", repository.snapshotRooms().single().lastMessage?.content)
    }

    @Test
    fun draftIsSavedRestoredAndClearedByBlankText() = runBlocking {
        repository.saveDraft("r1", "half a thought")
        assertEquals("half a thought", repository.getDraft("r1"))
        assertEquals(mapOf("r1" to "half a thought"), repository.observeDrafts().first())

        // Whitespace-only text clears the draft: getDraft then returns null rather than the blank
        // string.
        repository.saveDraft("r1", "  ")
        assertNull(repository.getDraft("r1"))
    }

    private companion object {
        /**
         * Two messages in room r1 from u2, with seq 1 and 2; both the seq and the timestamp put m1
         * before m2.
         */
        const val MESSAGE_1 =
            """{"id":"m1","room_id":"r1","sender_id":"u2","content":"first","status":"sent","created_at":"2026-01-01T10:00:00Z","seq":1}"""
        const val MESSAGE_2 =
            """{"id":"m2","room_id":"r1","sender_id":"u2","content":"second","status":"sent","created_at":"2026-01-01T10:01:00Z","seq":2}"""
    }
}
