/*
 * Runs a real BaseChatDetailViewModel subclass over ChatRepository, MessageWriter, an in-memory
 * Room database and an outbox whose worker is kicked whenever something is queued, with a loopback
 * HTTP server as the backend. An OkHttp interceptor throws IOException while offline is set; this
 * sends a message into the outbox, and worker.onNetworkAvailable later retries it. State changes
 * reach the view model through the main looper, so until() idles that looper between polls. Tests
 * follow a sent message as it goes pending, becomes sent, gets reactions through HTTP and through
 * socket frames, and is deleted for everyone. setUp must finish before any Screen exists, because
 * Screen reads its fields while being constructed.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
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
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.database.AppChatDatabase
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.sync.ChatOutbox
import ru.selnenor.chat.core.sync.ChatOutboxExecutor
import ru.selnenor.chat.core.sync.OutboxWorker

/**
 * The conversation over the chat runtime as the program joins it: the view model's list follows
 * the cached room (in-memory database), sends go through the repository or the outbox and its
 * worker, and the server is a local HTTP server.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationFlowTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Volatile because OkHttp's threads read it in the interceptor while the test thread changes
     * it.
     */
    @Volatile private var offline = false
    /**
     * Copy-on-write because the server's handler thread appends to it while the test thread reads
     * it.
     */
    private val deleteRequests = java.util.concurrent.CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var db: AppChatDatabase
    private lateinit var writer: MessageWriter
    private lateinit var repository: ChatRepository
    private lateinit var worker: OutboxWorker
    private lateinit var outbox: ChatOutbox

    /**
     * Inner so that the superclass arguments can read the lateinit fields; constructing a Screen
     * before setUp would throw UninitializedPropertyAccessException.
     */
    private inner class Screen : BaseChatDetailViewModel(
        chatRepository = repository,
        roomId = "r1",
        initialChatTitle = "Чат",
        messageWriter = writer,
        chatOutbox = outbox,
    ) {
        override suspend fun getAccessToken(): String? = null
        override fun getBaseUrl(): String = "http://127.0.0.1/"
        override suspend fun onNewToken(token: String) = Unit
        /**
         * Subscribes as soon as the object is built, so writes to the cached room reach
         * uiState.messages without a further call.
         */
        init { subscribeToRoomMessages() }
        /**
         * Hands a raw socket JSON frame to the handler and blocks until it has been processed.
         */
        fun frame(json: String) = runBlocking { onWebSocketMessage(json) }
        val messages: List<Message> get() = uiState.value.messages
    }

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // POST echoes the posted content and client_id inside a stored row with id m9, so the sent
        // row can replace its pending copy; GET returns an empty page.
        server.createContext("/chat/rooms/r1/messages") { exchange ->
            if (exchange.requestMethod == "POST") {
                val sent = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                // sent["content"] and sent["client_id"] are JsonElements whose string form is
                // their JSON, quotes included, so they splice in as valid values.
                exchange.reply(200, """{"id":"m9","room_id":"r1","sender_id":"me","content":${sent["content"]},
                    "status":"sent","created_at":"2026-12-16T10:00:09Z","seq":9,"client_id":${sent["client_id"]}}""")
            } else {
                exchange.reply(200, """{"messages":[],"has_more":false}""")
            }
        }
        // A longer prefix than /messages, so delete requests land here; the raw body is recorded
        // for the delete test.
        server.createContext("/chat/rooms/r1/messages/delete") { exchange ->
            deleteRequests += exchange.requestBody.reader().readText()
            exchange.reply(200, """{"room_id":"r1","message_ids":["m9"],"delete_for_all":true}""")
        }
        // Only 👍 is allowed in this room.
        server.createContext("/chat/rooms/r1/messages/m9/reactions") { exchange ->
            val emoji = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject["emoji"].asString
            if (emoji == "👍") {
                exchange.reply(200, """{"id":"rx1","message_id":"m9","user_id":"me","emoji":"👍","created_at":"2026-12-16T10:00:10Z"}""")
            } else {
                // Both ❤️ and 🎉 receive this same 403, yet the test expects different upsell
                // outcomes for them, so that choice is not made from this response.
                exchange.reply(403, """{"error":"forbidden"}""")
            }
        }
        server.start()
        db = Room.inMemoryDatabaseBuilder(context, AppChatDatabase::class.java).build()
        writer = MessageWriter(db)
        val client = OkHttpClient.Builder()
            .addInterceptor { chain -> if (offline) throw IOException("offline") else chain.proceed(chain.request()) }
            .build()
        val api = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ChatApi::class.java)
        repository = ChatRepository(
            api = api,
            writer = writer,
            chatDao = db.chatDao(),
            messageDao = db.messageDao(),
            logger = ChatCoreLogger.AndroidLogger,
            chatDraftDao = db.chatDraftDao(),
        )
        // The worker and the outbox share one outbox DAO; kick lets a newly queued send wake the
        // worker without waiting for a network event.
        worker = OutboxWorker(db.outboxDao(), ChatOutboxExecutor(repository, writer, ChatCoreLogger.AndroidLogger))
        outbox = ChatOutbox(db.outboxDao(), kick = worker::kick)
        // Started before any test sends anything; tearDown stops it before closing the database it
        // reads.
        worker.start()
    }

    @After
    fun tearDown() {
        worker.stop()
        db.close()
        server.stop(0)
    }

    private fun HttpExchange.reply(code: Int, text: String) {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    /** Runs the main looper until [done] holds; the database and HTTP work run on their own threads. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails the test with "timed out" after 10 seconds.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Runs the tasks posted to the main looper, so state updates queued there are applied
            // before done() is checked again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Sets connectivity before the Screen exists, then types text with spaces around it; the tests
     * expect the content trimmed to "привет" and the input cleared.
     */
    private fun sendWhile(online: Boolean): Screen {
        offline = !online
        val screen = Screen()
        screen.setMessageText("  привет ")
        screen.sendMessage()
        return screen
    }

    @Test
    fun offlineSendWaitsInTheOutboxAsSendingThenTurnsSent() {
        val screen = sendWhile(online = false)
        // Waits for both the outbox row and the optimistic entry in the list.
        until { runBlocking { outbox.hasPendingSends() } && screen.messages.isNotEmpty() }
        val pending = screen.messages.single()
        assertEquals("привет", pending.content)
        assertEquals("sending", pending.status)
        assertEquals("", screen.uiState.value.messageText)

        offline = false
        // Going back online must come first, or the retry started here would hit the interceptor
        // again.
        worker.onNetworkAvailable()

        until { screen.messages.any { it.id == "m9" } && !runBlocking { outbox.hasPendingSends() } }
        // single() proves the pending copy was replaced by m9 rather than left beside it.
        val sent = screen.messages.single()
        assertEquals("m9", sent.id)
        assertEquals("sent", sent.status)
    }

    @Test
    fun ownReactionCountsOnceWhenTheSocketEchoesItAndOnlyPremiumRefusalsOfferTheUpsell() {
        val screen = sendWhile(online = true)
        until { screen.messages.any { it.id == "m9" } }
        // Local helper returning the 👍 reactions on the only message.
        fun thumbs() = screen.messages.single().reactions.orEmpty().filter { it.emoji == "👍" }

        screen.addReaction("m9", "👍")
        // The HTTP result alone is enough to show the reaction, before any frame arrives.
        until { thumbs().isNotEmpty() }
        // The echo of the user's own reaction must not add a second entry; after the next frame
        // exactly "me" and "u2" hold 👍.
        screen.frame("""{"type":"reaction","payload":{"room_id":"r1","message_id":"m9","user_id":"me","emoji":"👍","action":"add"}}""")
        screen.frame("""{"type":"reaction","payload":{"room_id":"r1","message_id":"m9","user_id":"u2","user_name":"Ира","emoji":"👍","action":"add"}}""")
        until { thumbs().any { it.userId == "u2" } }
        assertEquals(listOf("me", "u2"), thumbs().map { it.userId }.sorted())

        screen.frame("""{"type":"reaction","payload":{"room_id":"r1","message_id":"m9","user_id":"u2","emoji":"👍","action":"remove"}}""")
        screen.frame("""{"type":"reaction","payload":{"room_id":"r1","message_id":"m9","user_id":"me","emoji":"👍","action":"remove"}}""")
        // isNullOrEmpty accepts either a null or an empty reactions list once both removal frames
        // have been applied.
        until { screen.messages.single().reactions.isNullOrEmpty() }

        screen.addReaction("m9", "❤️")
        // A refusal gives nothing to wait for, so the test sleeps to let the request finish, then
        // idles the looper once before checking that no upsell was set.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(screen.uiState.value.reactionUpsellMessageId)
        screen.addReaction("m9", "🎉")
        until { screen.uiState.value.reactionUpsellMessageId == "m9" }
    }

    @Test
    fun deletingSelectedMessagesForEveryoneAsksTheServer() {
        val screen = sendWhile(online = true)
        until { screen.messages.any { it.id == "m9" } }

        screen.toggleMessageSelection("m9")
        // Selects m9 and deletes it for everyone; the selection is expected to empty once the
        // request is done.
        screen.deleteSelectedMessages(deleteForAll = true)

        until { screen.uiState.value.selectedMessageIds.isEmpty() }
        // Passes whether m9 leaves the list or stays in it flagged as deleted.
        assertTrue(screen.messages.none { it.id == "m9" && !it.isDeleted })
        // single() also checks that exactly one delete request reached the server.
        val request = JsonParser.parseString(deleteRequests.single()).asJsonObject
        assertEquals("m9", request["message_ids"].asJsonArray.single().asString)
        assertTrue(request["delete_for_all"].asBoolean)
    }
}
