package ru.selnenor

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.CreateChecklistRequest
import ru.selnenor.chat.core.model.CreatePollRequest
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.chat.ui.R as ChatR

/**
 * Message jobs run from the start, one test each: edit and delete, forward, a file with
 * a caption, GIF and sticker, poll vote and checklist tick, pin and unpin,
 * the chat's home-screen shortcut. The chat is opened from the chat list after sign-in; Kira,
 * a contact, writes and reads through the app's own API interfaces.
 */
class MessageJobsFromStartTest : AppFromStart() {
    companion object {
        private var kiraOnce: OtherUser? = null
        private var roomOnce: ChatRoom? = null
    }

    private val kira: OtherUser get() = kiraOnce ?: contact(otherUser("kira@example.org")).also { kiraOnce = it }
    private val room: ChatRoom get() = roomOnce ?: runBlocking {
        kira.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!
    }.also { roomOnce = it }

    private fun click(label: String) {
        waitFor(label)
        compose.onNodeWithText(label).performClick()
    }

    private fun kiraSays(text: String) = runBlocking { kira.chat.sendMessage(room.id, SendMessageRequest(content = text, clientId = text)).body()!! }

    private fun kiraSees(): List<Message> = runBlocking { kira.chat.getMessages(room.id).body()?.messages.orEmpty() }

    /** Kira writes [text]; the chat is opened from the chat list by it. */
    private fun openChatWith(text: String) {
        kiraSays(text)
        click(text)
        waitFor(text(ChatR.string.chat_input_message_hint))
    }

    /** A message bubble showing [label] (not the input, which may hold the same text). */
    private fun bubble(label: String) = hasText(label) and !hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    private fun bubbleShown(label: String) = compose.onAllNodes(bubble(label)).fetchSemanticsNodes().isNotEmpty()

    private fun longPress(label: String) {
        compose.waitUntil(PATIENCE_MS) { bubbleShown(label) }
        compose.onNodeWithTag("chat_message_list").performScrollToNode(bubble(label))
        // The bubble's own long-press action: a touch at its bounds could miss while the list still moves.
        compose.onNode(bubble(label)).performSemanticsAction(SemanticsActions.OnLongClick)
    }

    private fun send(message: String) {
        compose.onNode(hasSetTextAction()).performTextInput(message)
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_send)).performClick()
        // Sent once the server answered (the tick): until then the bubble stands for the pending copy.
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(bubble(message) and hasText("✓", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun editedAndDeletedForAllOrForMe() {
        signedIn()
        openChatWith("Проверь меня")
        send("Очепятка")
        longPress("Очепятка")
        click(text(ChatR.string.chat_action_edit))
        // The input takes the message's text for editing; the corrected text replaces it.
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(hasSetTextAction() and hasText("Очепятка")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement("Опечатка")
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_send)).performClick()
        compose.waitUntil(PATIENCE_MS) { bubbleShown("Опечатка") }
        eventually { kiraSees().any { it.content == "Опечатка" } }

        longPress("Опечатка")
        click(text(ChatR.string.chat_action_delete))
        click("Удалить")
        compose.waitUntil(PATIENCE_MS) { !bubbleShown("Опечатка") }
        eventually { kiraSees().none { it.content == "Опечатка" } }

        // A menu opened while the deletion above still settles can close again; the user presses once more.
        val forMe = text(ChatR.string.chat_action_delete_for_me)
        compose.waitUntil(PATIENCE_MS) {
            if (compose.onAllNodes(hasText(forMe)).fetchSemanticsNodes().isEmpty()) longPress("Проверь меня")
            compose.onAllNodes(hasText(forMe)).fetchSemanticsNodes().isNotEmpty()
        }
        click(forMe)
        click("Удалить")
        compose.waitUntil(PATIENCE_MS) { !bubbleShown("Проверь меня") }
        assertTrue(kiraSees().any { it.content == "Проверь меня" })
    }

    @Test
    fun unpinnedThenPinnedAgain() {
        signedIn()
        // Kira's pin shows as the banner once the chat has loaded its pinned messages.
        runBlocking { kira.chat.pinMessage(kiraSays("Собрание в пятницу").id) }
        click("Собрание в пятницу")
        waitFor(text(ChatR.string.chat_pinned_message))

        longPress("Собрание в пятницу")
        click(text(ChatR.string.chat_action_unpin))
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(hasText(text(ChatR.string.chat_pinned_message))).fetchSemanticsNodes().isEmpty() }
        eventually { kiraPinned().isEmpty() }

        longPress("Собрание в пятницу")
        click(text(ChatR.string.chat_action_pin))
        waitFor(text(ChatR.string.chat_pinned_message))
        eventually { kiraPinned().isNotEmpty() }
    }

    private fun kiraPinned() = runBlocking { kira.chat.getPinnedMessages(room.id).body()?.pinnedMessages.orEmpty() }

    @Test
    fun forwardedToAnotherChat() {
        signedIn()
        val lev = contact(otherUser("lev@example.org"))
        val levRoom = runBlocking {
            lev.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!.also {
                lev.chat.sendMessage(it.id, SendMessageRequest(content = "Привет от Льва", clientId = "l1"))
            }
        }
        waitFor("Привет от Льва")
        openChatWith("Передай Льву")
        longPress("Передай Льву")
        click(text(ChatR.string.chat_action_forward))
        click("lev")
        // The forward button, drawn last; Material's extended button keeps its label out of semantics.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        eventually {
            runBlocking { lev.chat.getMessages(levRoom.id).body()?.messages.orEmpty() }
                .any { it.content == "Передай Льву" && it.forwardFromUserId != null }
        }
    }

    @Test
    fun pollVotedAndChecklistItemTicked() {
        signedIn()
        val poll = runBlocking { kira.chat.createPoll(room.id, CreatePollRequest("Куда едем?", listOf("На дачу", "В город"), false)).body()!!.poll!! }
        val list = runBlocking { kira.chat.createChecklist(room.id, CreateChecklistRequest("Покупки", listOf("Хлеб", "Сыр"))).body()!!.checklist!! }
        openChatWith("Отметь, пожалуйста")
        compose.onNodeWithTag("chat_message_list").performScrollToNode(hasText("Сыр"))
        compose.onNodeWithText("Сыр").performClick()
        compose.onNodeWithTag("chat_message_list").performScrollToNode(hasText("На дачу"))
        compose.onNodeWithText("На дачу").performClick()

        eventually {
            val messages = kiraSees()
            messages.first { it.poll?.id == poll.id }.poll!!.optionsOrEmpty.single { it.text == "На дачу" }.voterCount == 1 &&
                messages.first { it.checklist?.id == list.id }.checklist!!.itemsOrEmpty.single { it.text == "Сыр" }.checkedById == myUserId()
        }
    }

    @Test
    fun fileSentWithACaption() {
        signedIn()
        openChatWith("Пришли договор")
        compose.onNodeWithContentDescription(text(ChatR.string.chat_input_attach)).performClick()
        click(text(ChatR.string.chat_attachment_file))
        // The system's file picker answers with a content URI of the file the user picked.
        val picked = File(compose.activity.cacheDir, "dogovor.pdf").apply { writeBytes("%PDF-1.4 договор".toByteArray()) }
        val uri = FileProvider.getUriForFile(compose.activity, "ru.selnenor.fileprovider", picked)
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor(compose.activity.resources.getQuantityString(ChatR.plurals.chat_files_selected, 1, 1))
        // The composer's caption field, in the sheet above the chat's own input.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Подписанный договор")
        click(text(ChatR.string.chat_action_send))
        eventually { kiraSees().any { it.mediaFileName == "dogovor.pdf" && it.content == "Подписанный договор" } }
    }

    /** The first tile of the open panel's grid (GIFs or stickers): tiles carry no label. */
    private fun firstTile() = compose.onAllNodes(hasClickAction() and hasParent(hasScrollToIndexAction() and !hasTestTag("chat_message_list"))).onFirst()

    @Test
    fun gifAndStickerSent() {
        signedIn()
        openChatWith("Пришли гифку")
        compose.onNodeWithContentDescription(text(ChatR.string.chat_input_emoji)).performClick()
        click(text(ChatR.string.chat_panel_tab_gif))
        compose.waitUntil(PATIENCE_MS) { runCatching { firstTile().assertExists() }.isSuccess }
        firstTile().performClick()
        eventually { kiraSees().any { it.mediaMimeType == "image/gif" } }

        click(text(ChatR.string.chat_panel_tab_sticker))
        compose.waitUntil(PATIENCE_MS) { runCatching { firstTile().assertExists() }.isSuccess }
        firstTile().performClick()
        eventually { kiraSees().any { it.mediaMimeType == "image/webp" } }
    }

    @Test
    fun chatPinnedToTheHomeScreen() {
        signedIn()
        openChatWith("Закрепи меня на экране")
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_more)).performClick()
        click(text(ChatR.string.chat_menu_create_shortcut))
        val launcher = compose.activity.getSystemService(ShortcutManager::class.java)!!
        compose.waitUntil(PATIENCE_MS) { launcher.pinnedShortcuts.isNotEmpty() }
        val shortcut = launcher.pinnedShortcuts.single()
        assertEquals("kira", shortcut.shortLabel.toString())
        assertEquals(room.id, shortcut.intent!!.getStringExtra("extra_chat_room_id"))
    }
}
