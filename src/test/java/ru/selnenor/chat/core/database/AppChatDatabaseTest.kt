/*
 * Checks the chat database three ways: message writes and reads through MessageWriter, the outbox
 * DAO's queue rules, and a migration from version 1. The first two use a new in-memory database
 * per test, opened and closed around each one. The migration test builds a named file database,
 * takes it back to version 1 by hand, and reopens it with ChatDbMigrations.ALL, so the tables must
 * match a fresh build column for column. message() builds rows whose server ids and sequence
 * numbers decide the read order.
 */
package ru.selnenor.chat.core.database

import android.content.Context
import androidx.room.Room
import androidx.room.util.TableInfo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.chat.core.database.entity.AttachmentEntity
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.database.entity.MessageEntity
import ru.selnenor.chat.core.database.entity.OutboxEntity

/**
 * The chat database on Robolectric's SQLite, driven through MessageWriter and the DAOs. It is
 * built with Room's in-memory builder: AppChatDatabase.build() opens the file through SQLCipher,
 * whose native library does not load on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AppChatDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppChatDatabase
    private lateinit var writer: MessageWriter

    @Before
    fun open() {
        // allowMainThreadQueries lets the DAO calls made inside runBlocking run on the test
        // thread.
        db = Room.inMemoryDatabaseBuilder(context, AppChatDatabase::class.java).allowMainThreadQueries().build()
        writer = MessageWriter(db)
    }

    @After
    fun close() = db.close()

    /**
     * A null server id marks a local, unsent message, and clientId falls back to "local" unless
     * given, as in message(null, PENDING_SEQ, "c-4"). Every row gets the same createdAt, so the
     * order checked below cannot come from it.
     */
    private fun message(id: String?, seq: Long, clientId: String = id ?: "local") = MessageEntity(
        clientId = clientId,
        serverId = id,
        chatId = CHAT,
        senderId = "u1",
        body = "text $clientId",
        createdAt = 1_700_000_000_000L,
        serverSeq = seq,
    )

    @Test
    fun messagesReadBackInOrderWithAttachmentAndOneReactionRow() = runBlocking {
        writer.upsertChat(ChatEntity(id = CHAT, type = "private", title = "Family"))
        // Inserted out of order (3, then 1); the read-back below must still list s1 before s3.
        writer.upsertMessages(listOf(message("s3", 3), message("s1", 1)))
        // messageRowId is 0 here, yet after upsertMessageWithAttachments the image reads back on
        // s2, whose row id the call returns.
        val image = AttachmentEntity(messageRowId = 0, mime = "image/jpeg", mediaType = "image")
        assertTrue(writer.upsertMessageWithAttachments(message("s2", 2), listOf(image)) > 0)
        // The pending row carries PENDING_SEQ and no server id, and it reads back last, under its
        // client id c-4.
        val pendingRowId = writer.insertPendingSend(message(null, MessageEntity.PENDING_SEQ, "c-4"))
        // The same user adding the same emoji twice keeps one reaction row.
        repeat(2) { writer.applyWsReaction("s1", "u2", "Bob", "👍", "add", isOwn = false) }

        val shown = writer.messages(CHAT).first()
        assertEquals(listOf("s1", "s2", "s3", "c-4"), shown.map { it.id })
        assertEquals("image", shown[1].mediaType)
        assertEquals(listOf("👍"), shown[0].reactions?.map { it.emoji })

        // The ack rewrites the pending row in place instead of adding a second one.
        writer.markSendAcked(message("s4", 4, "c-4"))
        assertEquals(pendingRowId, db.messageDao().findRowIdByServerId("s4"))
        assertEquals(listOf("s1", "s2", "s3", "s4"), writer.messages(CHAT).first().map { it.id })
    }

    @Test
    fun outboxHandsOutRowsInInsertOrderAndSkipsClaimedAndFailedOnes() = runBlocking {
        val outbox = db.outboxDao()
        // The two sends share a timestamp, so their insert order decides which is oldest. The
        // read_up_to row is put back as pending, with a retry time of 5000.
        val first = outbox.insert(OutboxEntity(operationType = "send_message", payloadJson = "{}", createdAtMs = 100))
        val second = outbox.insert(OutboxEntity(operationType = "send_message", payloadJson = "{}", createdAtMs = 100))
        val read = outbox.insert(OutboxEntity(operationType = "read_up_to", payloadJson = "{}", createdAtMs = 50))
        outbox.markPendingAgain(read, attempts = 1, lastError = "io", nextRetryAt = 5_000)

        assertEquals(first, outbox.oldestPending("send_message")?.id)
        // At now=1000 the retry time has not come; at 5000 the row is ready.
        assertNull(outbox.nextReady(now = 1_000, type = "read_up_to"))
        assertEquals(read, outbox.nextReady(now = 5_000, type = "read_up_to")?.id)
        // claim returns the number of rows it changed: 1 the first time and 0 once the row is
        // already claimed, so each row is handed out once.
        assertEquals(1, outbox.claim(read))
        assertNull(outbox.nextReady(now = 5_000, type = "read_up_to"))
        assertEquals(1, outbox.claim(first))
        assertEquals(0, outbox.claim(first))
        // The failed row is left out of both oldestPending and the active count, so only second
        // remains.
        outbox.markFailed(first, attempts = 12, lastError = "gone")
        assertEquals(second, outbox.oldestPending("send_message")?.id)
        assertEquals(1, outbox.countActiveByType("send_message"))
    }

    @Test
    fun version1FileMigratesToTheSchemaOfAFreshDatabase() {
        val name = "chat-migration-test.db"
        // Removes any file left by an earlier run, so the fresh build creates the current schema.
        context.deleteDatabase(name)
        val fresh = Room.databaseBuilder(context, AppChatDatabase::class.java, name).build()
        val freshDb = fresh.openHelper.writableDatabase
        // The table layouts of the freshly built database are the expected result.
        val expected = TABLES.associateWith { TableInfo.read(freshDb, it) }
        // Back to version 1: the tables and columns the migrations add are taken out again.
        (ADDED_TABLES + "room_master_table").forEach { freshDb.execSQL("DROP TABLE `$it`") }
        // Drops every column the migrations add, table by table.
        ADDED_COLUMNS.forEach { (table, columns) ->
            columns.forEach { freshDb.execSQL("ALTER TABLE `$table` DROP COLUMN `$it`") }
        }
        // Setting the file's version to 1 makes Room run the whole migration path on the next
        // open.
        freshDb.version = 1
        fresh.close()

        // Opening runs ChatDbMigrations.ALL and Room's schema check, which throws on a mismatch.
        val migrated = Room.databaseBuilder(context, AppChatDatabase::class.java, name)
            .addMigrations(*ChatDbMigrations.ALL)
            .build()
        // Opening the writable database is what runs the migrations and the schema check.
        val migratedDb = migrated.openHelper.writableDatabase
        // Each table must match column for column; the table name serves as the failure message.
        TABLES.forEach { assertEquals(it, expected.getValue(it), TableInfo.read(migratedDb, it)) }
        assertEquals(AppChatDatabase.SCHEMA_VERSION, migratedDb.version)
        migrated.close()
    }

    private companion object {
        const val CHAT = "room-1"
        /**
         * Tables that only later versions have. They are dropped to rebuild version 1 and checked
         * again after migrating.
         */
        val ADDED_TABLES = listOf(
            "message_reactions", "outbox", "message_translations", "scheduled_messages", "user_prefs",
            "chat_drafts", "chat_folders", "chat_prefetch_state",
        )
        val TABLES = listOf("chats", "messages", "attachments", "chat_state", "sync_state") + ADDED_TABLES
        /**
         * Columns that later versions add to the tables version 1 already has.
         */
        val ADDED_COLUMNS = mapOf(
            "chats" to listOf(
                "members_json", "last_message_status", "last_read_message_id", "pinned_order",
                "allowed_reactions_json", "auto_delete_ttl_seconds", "wallpaper_preset_id", "wallpaper_color",
                "wallpaper_image_url",
            ),
            "messages" to listOf("reply_to_sender_name", "reply_to_body", "poll_json", "checklist_json", "geo_json", "call_json"),
            "attachments" to listOf("thumb_url", "waveform", "voice_transcript", "is_round"),
        )
    }
}
