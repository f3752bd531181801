/*
 * Checks the list logic of BaseChatDetailViewModel without a repository: Screen exposes
 * mergeFlowIntoMessages and onWebSocketMessage, so tests push lists and socket frames directly and
 * then read uiState. message() derives both the createdAt seconds and seq from one argument, so
 * the seq passed in decides the expected order. One test also checks where buildChatRenderEntries
 * places the unread divider, and what dismissUnreadDivider leaves in state.
 */
package ru.selnenor.chat.core.viewmodel

import org.junit.Assert.assertEquals
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.ui.components.ChatRenderEntry
import ru.selnenor.chat.ui.components.buildChatRenderEntries

/**
 * The conversation's message list: the flow merge (oldest first, a sent row replaces its pending
 * copy, statuses never go back), the live edit and delete frames, and the unread divider.
 */
@RunWith(RobolectricTestRunner::class)
class MessageFlowMergeTest {
    /**
     * Built with only a room id and a title, so the tests never reach a repository or an outbox.
     */
    private class Screen : BaseChatDetailViewModel(roomId = "r1", initialChatTitle = "Чат") {
        override suspend fun getAccessToken(): String? = null
        override fun getBaseUrl(): String = "http://127.0.0.1/"
        override suspend fun onNewToken(token: String) = Unit
        fun merge(flow: List<Message>) = mergeFlowIntoMessages(flow)
        fun frame(json: String) = runBlocking { onWebSocketMessage(json) }
    }

    /**
     * seq has to stay between 0 and 9 for the time to stay well formed: seq 3 gives seconds "03",
     * while 10 would give "010".
     */
    private fun message(id: String, status: String, seq: Long, clientId: String? = null) = Message(
        id = id,
        roomId = "r1",
        senderId = "u1",
        content = "text $id",
        status = status,
        createdAt = "2026-12-16T10:00:0${seq}Z",
        seq = seq,
        clientId = clientId,
    )

    @Test
    fun sentMessageReplacesItsPendingRowAndStatusesOnlyMoveForward() {
        val screen = Screen()
        // The first flow holds m1 as read, a pending c1 as sending with seq 0, and m3 as failed.
        screen.merge(listOf(message("m1", "read", 1), message("c1", "sending", 0), message("m3", "failed", 3)))

        // The second flow reports m1 as delivered, m2 carrying clientId c1, and m3 as sent. The
        // expected result is: c1 is dropped in favour of m2, m1 stays read, m3 moves from failed
        // to sent, and 3 rows remain.
        screen.merge(listOf(message("m1", "delivered", 1), message("m2", "sent", 2, clientId = "c1"), message("m3", "sent", 3)))

        val byId = screen.uiState.value.messages.associateBy { it.id }
        assertFalse("c1" in byId)
        assertEquals("sent", byId.getValue("m2").status)
        assertEquals("read", byId.getValue("m1").status)
        assertEquals("sent", byId.getValue("m3").status)
        assertEquals(3, screen.uiState.value.messages.size)
    }

    @Test
    fun listStaysOldestFirstFromTheFirstFlowOn() {
        val screen = Screen()
        screen.merge(listOf(message("m1", "read", 1), message("m2", "read", 2)))
        assertEquals(listOf("m1", "m2"), screen.uiState.value.messages.map { it.id })

        // m3 is expected to be appended at the end, with m1 and m2 keeping their places.
        screen.merge(listOf(message("m1", "read", 1), message("m2", "read", 2), message("m3", "sent", 3)))
        assertEquals(listOf("m1", "m2", "m3"), screen.uiState.value.messages.map { it.id })
    }

    @Test
    fun unreadDividerStandsBeforeTheFirstUnreadUntilDismissed() {
        // m2 and m3 share mediaGroupId g1, which makes them one album.
        val album = listOf(message("m2", "read", 2), message("m3", "read", 3)).map { it.copy(mediaGroupId = "g1") }
        // With the first unread at m3 inside the album, the expected output splits the album into
        // m2, the divider, then m3, with no group entry; date headers are filtered out before
        // comparing.
        val entries = buildChatRenderEntries(listOf(message("m1", "read", 1)) + album, firstUnreadMessageId = "m3")
        assertEquals(
            listOf("m1", "m2", "divider", "m3"),
            entries.filterNot { it is ChatRenderEntry.DateHeader }.map {
                when (it) {
                    is ChatRenderEntry.Single -> it.message.id
                    ChatRenderEntry.UnreadDivider -> "divider"
                    else -> "group"
                }
            },
        )

        val screen = Screen()
        // Sets _uiState directly to give the screen an unread anchor without going through a flow.
        screen._uiState.value = screen.uiState.value.copy(firstUnreadMessageId = "m3", unreadCountAtOpen = 1)
        screen.dismissUnreadDivider()
        assertEquals(null, screen.uiState.value.firstUnreadMessageId)
        assertEquals(0, screen.uiState.value.unreadCountAtOpen)
        // Dismissing also freezes the anchor, besides clearing the id and zeroing the count.
        assertTrue(screen.unreadAnchorFrozen)
    }

    @Test
    fun liveEditAndDeleteFramesPatchTheList() {
        val screen = Screen()
        screen.merge(listOf(message("m1", "read", 1), message("m2", "read", 2)))

        // The edit frame replaces m1's content and must leave it undeleted.
        screen.frame("""{"type":"message_edited","payload":{"id":"m1","room_id":"r1","sender_id":"u1","content":"fixed","status":"read","created_at":"2026-12-16T10:00:01Z"}}""")
        screen.frame("""{"type":"messages_deleted","payload":{"room_id":"r1","message_ids":["m2"],"delete_for_all":true}}""")
        // A delete frame for another room must not touch m1 here.
        screen.frame("""{"type":"messages_deleted","payload":{"room_id":"other","message_ids":["m1"],"delete_for_all":true}}""")
        // Runs any work the frames posted to the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle()

        val byId = screen.uiState.value.messages.associateBy { it.id }
        assertEquals("fixed", byId.getValue("m1").content)
        assertFalse(byId.getValue("m1").isDeleted)
        assertTrue(byId.getValue("m2").isDeleted)
    }
}
