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

/**
 * The conversation's message list: the flow merge (a sent row replaces its pending copy, statuses
 * never go back) and the live edit and delete frames.
 */
@RunWith(RobolectricTestRunner::class)
class MessageFlowMergeTest {
    private class Screen : BaseChatDetailViewModel(roomId = "r1", initialChatTitle = "Чат") {
        override suspend fun getAccessToken(): String? = null
        override fun getBaseUrl(): String = "http://127.0.0.1/"
        override suspend fun onNewToken(token: String) = Unit
        fun merge(flow: List<Message>) = mergeFlowIntoMessages(flow)
        fun frame(json: String) = runBlocking { onWebSocketMessage(json) }
    }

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
        screen.merge(listOf(message("m1", "read", 1), message("c1", "sending", 0)))

        screen.merge(listOf(message("m1", "delivered", 1), message("m2", "sent", 2, clientId = "c1")))

        val byId = screen.uiState.value.messages.associateBy { it.id }
        assertFalse("c1" in byId)
        assertEquals("sent", byId.getValue("m2").status)
        assertEquals("read", byId.getValue("m1").status)
        assertEquals(2, screen.uiState.value.messages.size)
    }

    @Test
    fun liveEditAndDeleteFramesPatchTheList() {
        val screen = Screen()
        screen.merge(listOf(message("m1", "read", 1), message("m2", "read", 2)))

        screen.frame("""{"type":"message_edited","payload":{"id":"m1","room_id":"r1","sender_id":"u1","content":"fixed","status":"read","created_at":"2026-12-16T10:00:01Z"}}""")
        screen.frame("""{"type":"messages_deleted","payload":{"room_id":"r1","message_ids":["m2"],"delete_for_all":true}}""")
        screen.frame("""{"type":"messages_deleted","payload":{"room_id":"other","message_ids":["m1"],"delete_for_all":true}}""")
        shadowOf(Looper.getMainLooper()).idle()

        val byId = screen.uiState.value.messages.associateBy { it.id }
        assertEquals("fixed", byId.getValue("m1").content)
        assertFalse(byId.getValue("m1").isDeleted)
        assertTrue(byId.getValue("m2").isDeleted)
    }
}
