/*
 * Signs in through the UI, opens chats from the chat list, and has other users write through the
 * app's API clients to test scroll position, the unread divider, drafts, mentions, reactions,
 * voice and location. Small extension helpers on OtherUser wrap blocking API calls, and chatFrom
 * both creates a private room and fills it. Results are checked on screen by node text and
 * position, or by polling the server through the other user's client.
 */
package ru.selnenor

import android.Manifest
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.CreateGroupRoomRequest
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.chat.core.model.UpdateAllowedReactionsRequest
import ru.selnenor.chat.ui.R as ChatR
import ru.selnenor.chat.ui.components.CHAT_MESSAGE_LIST_TAG
import ru.selnenor.data.api.AuthApi

/**
 * The conversation jobs from the start: sign-in through the UI, the chat opened from the chat
 * list, other users writing through the app's own API interfaces.
 */
class ConversationFromStartTest : AppFromStart() {
    /** Waits with the screen running frames, as a send that waits for a frame needs. */
    private fun until(done: () -> Boolean) = compose.waitUntil(PATIENCE_MS, done)

    /**
     * Counts only exact matches and never throws, so it can test for absence.
     */
    private fun shown(label: String) = compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The user's id comes from that user's own getMe call.
     */
    private fun OtherUser.id(): String = runBlocking { api(AuthApi::class.java).getMe().body()!!.user_id }

    /**
     * Each text is also its clientId; the texts are sent one by one, in order.
     */
    private fun OtherUser.say(room: ChatRoom, vararg texts: String) = runBlocking {
        texts.forEach { chat.sendMessage(room.id, SendMessageRequest(content = it, clientId = it)) }
    }

    /**
     * A null body or null list gives an empty list, so polling callers just see "not yet".
     */
    private fun OtherUser.messages(room: ChatRoom): List<Message> =
        runBlocking { chat.getMessages(room.id).body()?.messages.orEmpty() }

    /** A private chat that [email] opens with this user and writes [texts] into. */
    private fun chatFrom(email: String, vararg texts: String): Pair<OtherUser, ChatRoom> {
        val other = contact(otherUser(email))
        // The room is created by the other user with the app's user as target, and body()!! fails
        // at once if none comes back.
        val room = runBlocking { other.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!! }
        other.say(room, *texts)
        return other to room
    }

    /** Taps [label] in the chat list and waits for the open conversation. */
    private fun openChat(label: String) {
        waitFor(label)
        compose.onNodeWithText(label).performClick()
        waitFor(text(ChatR.string.chat_input_message_hint))
    }

    private fun backToList() {
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_back)).performClick()
        waitFor(text(ru.selnenor.ui.navigation.Screen.Chats.titleRes))
    }

    /**
     * Requires exactly one text field on screen; a plain click sends, unlike the long press that
     * schedules.
     */
    private fun send(message: String) {
        compose.onNode(hasSetTextAction()).performTextInput(message)
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_send)).performClick()
    }

    @Test
    fun chatOpensAtTheNewestMessageAndAgainWhereTheUserLeftIt() {
        signedIn()
        // it + 10 numbers the 40 messages from "Строка 10" to "Строка 49", the last one being the
        // newest.
        chatFrom("oleg@example.org", *Array(40) { "Строка ${it + 10}" })
        openChat("Строка 49")
        assertTrue(shown("Строка 49") && !shown("Строка 10"))

        compose.onNodeWithTag(CHAT_MESSAGE_LIST_TAG).performScrollToIndex(25)
        // Moves the test clock on one second after the scroll, before the visible rows are read.
        compose.mainClock.advanceTimeBy(1000)
        // Records every row visible at index 25, all of which must be shown again when the chat is
        // reopened.
        val left = (10..49).map { "Строка $it" }.filter(::shown)
        backToList()
        openChat("Строка 49")
        assertTrue(left.all(::shown) && !shown("Строка 49"))
    }

    @Test
    fun unreadDividerStandsAboveTheFirstMessageThatArrivedWhileTheChatWasClosed() {
        signedIn()
        val (vera, room) = chatFrom("vera@example.org", "Уже прочитано")
        openChat("Уже прочитано")
        backToList()
        // The read mark of that open reaches the server before Vera writes on.
        val me = myUserId()
        // Waits until the server holds a last-read id for the app's user in this room.
        eventually { stubState { rooms.getValue(room.id).members[me]?.lastReadMessageId } != null }
        vera.say(room, "Новое первое", "Новое второе")
        openChat("Новое второе")
        waitFor(text(ChatR.string.chat_unread_divider))
        // Top edge in root coordinates; a smaller value is higher on screen.
        fun top(label: String) = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Уже прочитано") < top(text(ChatR.string.chat_unread_divider)))
        assertTrue(top(text(ChatR.string.chat_unread_divider)) < top("Новое первое"))
    }

    @Test
    fun listFollowsAnIncomingMessageAndTheUsersOwnSend() {
        signedIn()
        val (gleb, room) = chatFrom("gleb@example.org", *Array(40) { "Раньше ${it + 10}" })
        openChat("Раньше 49")
        gleb.say(room, "Только что пришло")
        waitFor("Только что пришло")
        send("Только что ушло")
        waitFor("Только что ушло")
        // The oldest row is hidden only if the list stayed at the bottom through both new
        // messages.
        assertTrue(!shown("Раньше 10"))
    }

    @Test
    fun chatListShowsTheUnsentDraft() {
        signedIn()
        chatFrom("dina@example.org", "Напиши мне")
        openChat("Напиши мне")
        compose.onNode(hasSetTextAction()).performTextInput("Черновой ответ")
        // The clock is moved on one second after typing, before leaving the chat.
        compose.mainClock.advanceTimeBy(1000)
        backToList()
        waitFor(text(ChatR.string.chat_room_draft_prefix) + " Черновой ответ")
    }

    @Test
    fun pickedMentionReplacesTheTypedQueryAndIsSentAsAMention() {
        signedIn()
        val mark = otherUser("mark@example.org")
        val celineId = otherUser("celine@example.org").id()
        val group = runBlocking { mark.chat.createGroupRoom(CreateGroupRoomRequest("Соседи", listOf(myUserId(), celineId))).body()!! }
        mark.say(group, "Кто завтра свободен?")
        openChat("Соседи")

        compose.onNode(hasSetTextAction()).performTextInput("@ce")
        waitFor("@celine")
        compose.onNodeWithText("@celine").performClick()
        // The picked name replaces "@ce" and is followed by a space.
        compose.onNodeWithText("@celine ").assertExists()
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_send)).performClick()

        // The server copy must hold the text "@celine" with a mention entity pointing at Celine's
        // id.
        eventually { mark.messages(group).any { m -> m.content == "@celine" && m.entities.orEmpty().any { it.type == "mention" && it.userId == celineId } } }
    }

    @Test
    fun reactionMenuOffersOnlyTheGroupsAllowedReactions() {
        signedIn()
        val nina = otherUser("nina@example.org")
        val group = runBlocking { nina.chat.createGroupRoom(CreateGroupRoomRequest("Кружок", listOf(myUserId()))).body()!! }
        // Only 👍 is allowed, so the menu must not offer ❤️.
        runBlocking { nina.chat.updateRoomAllowedReactions(group.id, UpdateAllowedReactionsRequest(listOf("👍"))) }
        nina.say(group, "Оцените план")
        openChat("Кружок")

        waitFor("Оцените план")
        compose.onNodeWithText("Оцените план").performTouchInput { longClick() }
        waitFor("👍")
        assertTrue(!shown("❤️"))
        compose.onNodeWithText("👍").performClick()
        eventually { nina.messages(group).any { m -> m.reactions.orEmpty().any { it.emoji == "👍" && it.userId == myUserId() } } }
    }

    @Test
    fun voiceMessageIsRecordedLockedPreviewedAndSent() {
        signedIn()
        val (roma, room) = chatFrom("roma@example.org", "Скажи голосом")
        openChat("Скажи голосом")
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

        val mic = compose.onNodeWithContentDescription(text(ChatR.string.chat_record_voice))
        // Presses without lifting, so the recording starts and stays held.
        mic.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(1000)
        waitFor(text(ChatR.string.chat_voice_swipe_hint))
        // The button gives way to the recording row; the finger, still down, slides up to lock.
        compose.onRoot().performTouchInput { moveBy(Offset(0f, -400f)); up() }
        // Robolectric's MediaRecorder writes nothing: bytes put at the path the app logged stand in
        // for the recording.
        val started = ShadowLog.getLogs().last { "event=chat_voice_record_started" in it.msg }.msg
        // 2048 bytes whose values cycle, since toByte wraps around every 256.
        File(started.substringAfter("path=").substringBefore(' ')).writeBytes(ByteArray(2048) { it.toByte() })
        // Runs two seconds of main-looper work while the recording is locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        compose.onNodeWithContentDescription(text(ChatR.string.chat_voice_stop_to_preview)).performClick()
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_send)).performClick()
        until { roma.messages(room).any { it.voiceDurationMs != null && it.voiceWaveform != null } }
    }

    @Test
    fun locationIsSentWithTheMapSnapshot() {
        signedIn()
        val (lida, room) = chatFrom("lida@example.org", "Где ты?")
        openChat("Где ты?")
        compose.onNodeWithContentDescription(text(ChatR.string.chat_input_attach)).performClick()
        waitFor(text(ChatR.string.chat_attach_location))
        compose.onNodeWithText(text(ChatR.string.chat_attach_location)).performClick()
        waitFor(text(R.string.location_send))
        // The label may show on more than one node, so the clickable one is taken.
        compose.onNode(hasText(text(R.string.location_send)) and hasClickAction()).performClick()

        until { lida.messages(room).any { it.geo != null } }
        // Exactly one location message proves the send was not repeated.
        assertEquals(1, lida.messages(room).count { it.geo != null })
    }
}
