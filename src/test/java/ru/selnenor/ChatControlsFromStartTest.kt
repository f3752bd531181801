/*
 * Drives the signed-in app through the controls of an open chat while Boris and other users act
 * through the app's own API clients against the test server, and checks each result on the screen
 * or on the server. Boris and his private room live in companion fields, so every test method
 * reuses the same user and room once the first one creates them. Test a accepts Boris's
 * first-contact request, which the later tests rely on. Test f leaves the group "Планы" that test
 * e creates, which is why the methods run in name order. The bot and the group state are reached
 * through plain OkHttp calls to the server's own paths.
 */
package ru.selnenor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import dagger.hilt.android.EntryPointAccessors
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.selnenor.chat.core.model.AddBotToRoomRequest
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.CreateBotRequest
import ru.selnenor.chat.core.model.CreateGroupRoomRequest
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.chat.ui.R as ChatR
import ru.selnenor.data.api.BotApi
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.model.CreateContactRequestRequest
import ru.selnenor.ui.navigation.Screen

/**
 * Conversation controls run from the start: the chat is opened from the chat list after sign-in,
 * the other side writes through the app's own API interfaces. The tests run in name order: the
 * first accepts Boris's chat request, the later ones use that chat and the group of the fifth.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ChatControlsFromStartTest : AppFromStart() {
    /**
     * True when at least one node's text is exactly [label]; unlike onNodeWithText it does not
     * throw on zero matches, so it can be polled for absence.
     */
    private fun has(label: String) = compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits first, because the label usually appears only after a network round trip;
     * onNodeWithText then fails if the label is shown on more than one node.
     */
    private fun click(label: String) {
        waitFor(label)
        compose.onNodeWithText(label).performClick()
    }

    /**
     * JUnit builds a new instance for each test method, so only companion fields carry Boris and
     * his room from one test to the next.
     */
    companion object {
        private var borisOnce: OtherUser? = null
        private var borisRoomOnce: ChatRoom? = null
    }

    /** Boris, one user for the whole class, and his private chat with the app's user. */
    private val boris: OtherUser get() = borisOnce ?: otherUser("boris@example.org").also { borisOnce = it }
    /**
     * Created on first use, after Boris exists; body()!! fails the test at once if the server
     * returns no room, and the result is cached only when it had to be created.
     */
    private val borisRoom: ChatRoom get() = borisRoomOnce ?: runBlocking {
        boris.chat.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!
    }.also { borisRoomOnce = it }

    /** Boris writes [text]; the app's user opens the chat from the chat list by that text. */
    private fun openBorisChatWith(text: String) {
        // The text doubles as the clientId, and it becomes the chat list's preview line, which is
        // what click(text) then taps to open the chat.
        runBlocking { boris.chat.sendMessage(borisRoom.id, SendMessageRequest(content = text, clientId = text)) }
        click(text)
        waitFor(text(ChatR.string.chat_input_message_hint))
        scrollTo(text)
    }

    /**
     * Throws when the list holds no node with that text, which callers use as a not-yet signal
     * inside waitUntil.
     */
    private fun scrollTo(label: String) {
        compose.onNodeWithTag("chat_message_list").performScrollToNode(hasText(label))
    }

    /**
     * Boris's first message leaves the chat pending until it is accepted; clearing it afterwards
     * must hide the message for the app's user while Boris's own history on the server still holds
     * it.
     */
    @Test
    fun a_firstContactChatIsAcceptedThenClearedForMeOnly() {
        signedIn()
        runBlocking { boris.chat.sendMessage(borisRoom.id, SendMessageRequest(content = "Привет, это Борис", clientId = "a1")) }
        click(text(ChatR.string.chat_room_pending_request))
        click(text(ChatR.string.chat_action_accept))
        waitFor(text(ChatR.string.chat_input_message_hint))

        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_more)).performClick()
        click(text(ChatR.string.chat_menu_clear))
        click(text(ChatR.string.chat_clear_history_confirm))
        eventually { !has("Привет, это Борис") }
        // Reads through Boris's client, so this sees the server's copy rather than the device's; a
        // null message list counts as empty.
        val borisSees = runBlocking { boris.chat.getMessages(borisRoom.id).body()!!.messages.orEmpty().map { it.content } }
        assertTrue(borisSees.toString(), "Привет, это Борис" in borisSees)
    }

    /**
     * A long press on send opens scheduling instead of sending; the scheduled message is then sent
     * at once from the pending list, which must end up empty.
     */
    @Test
    fun b_longPressOnSendSchedulesAndSendNowEmptiesThePanel() {
        signedIn()
        openBorisChatWith("Когда созвонимся?")
        compose.onNode(hasSetTextAction()).performTextInput("Завтра в десять")
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_send)).performTouchInput { longClick() }
        click(text(R.string.schedule_send_title))
        click(text(R.string.schedule_in_5_minutes))
        // With exactly one scheduled message the plural takes its count-1 form, formatted with 1,
        // which is the label of the pending-list entry.
        click(compose.activity.resources.getQuantityString(R.plurals.schedule_pending_count, 1, 1))
        waitFor("Завтра в десять")
        compose.onNodeWithContentDescription(text(R.string.schedule_menu_options)).performClick()
        click(text(R.string.scheduled_send_now))
        // Polls the server through Boris until the scheduled text has arrived, proving that "send
        // now" really sent it.
        eventually { runBlocking { boris.chat.getMessages(borisRoom.id).body()!!.messages.orEmpty().any { it.content == "Завтра в десять" } } }
        waitFor(text(R.string.schedule_list_empty))
    }

    /**
     * Two of Boris's messages contain the word, one starting with a capital letter, so "1/2" means
     * the first of two hits.
     */
    @Test
    fun c_searchInTheChatCountsTheServersHits() {
        signedIn()
        runBlocking { boris.chat.sendMessage(borisRoom.id, SendMessageRequest(content = "Купи молоко", clientId = "c1")) }
        openBorisChatWith("Молоко уже есть")
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_more)).performClick()
        click(text(ChatR.string.chat_action_search))
        // Takes the first node that accepts text when the search field is open.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("молоко")
        waitFor("1/2")
    }

    /**
     * Without premium both translate and the voice message's "Aa" transcription show an upsell;
     * after premium is granted on the server, both give results and the chat-wide translation
     * covers Boris's other message.
     */
    @Test
    fun d_translateAndTranscribeUpsellUnpaidThenAnswerWithPremium() {
        signedIn()
        runBlocking {
            val voice = MultipartBody.Part.createFormData("file", "v.ogg", ByteArray(64).toRequestBody("audio/ogg".toMediaType()))
            // The text part is empty; the 3000 ms duration sent here is what later shows as "(3
            // s)" once transcribed.
            boris.chat.sendAttachment(borisRoom.id, "".toRequestBody(), voiceDurationMs = "3000".toRequestBody(), file = voice)
            boris.chat.sendMessage(borisRoom.id, SendMessageRequest(content = "See you", clientId = "d1"))
        }
        openBorisChatWith("Good morning")
        compose.onNodeWithText("Good morning").performTouchInput { longClick() }
        click(text(ChatR.string.chat_action_translate))
        waitFor(text(R.string.premium_upsell_translate_text))
        click(text(R.string.action_cancel))
        scrollTo("Aa")
        compose.onNodeWithText("Aa").performClick()
        waitFor(text(R.string.premium_upsell_transcribe_text))
        click(text(R.string.action_cancel))

        // Premium is granted here by the test alone; the stand-in's translation marks the text with the language.
        server.context.store.users.getValue(myUserId()).premiumUntil = Instant.now().plusSeconds(3600)
        // The same tap is repeated after the server-side grant, before the app's premium state is
        // refreshed.
        compose.onNodeWithText("Aa").performClick()
        waitFor("(3 s)")
        scrollTo("Good morning")
        compose.onNodeWithText("Good morning").performTouchInput { longClick() }
        click(text(ChatR.string.chat_action_translate))
        waitFor("[ru] Good morning")
        // Translate chat, offered once the app knows of the premium, translates the rest of Boris's messages in one request.
        runBlocking { EntryPointAccessors.fromApplication(compose.activity, SelnenorApp.PremiumEntryPoint::class.java).premiumRepository().refresh() }
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_more)).performClick()
        click(text(ChatR.string.chat_menu_translate_on))
        // scrollTo throws until the translated message is in the list, so runCatching turns it
        // into a condition to retry.
        compose.waitUntil(PATIENCE_MS) { runCatching { scrollTo("[ru] See you") }.isSuccess }
    }

    /**
     * The bot's message carries two rows of inline buttons: two callback buttons in the first row
     * and a link button in the second. Each button must act alone.
     */
    @Test
    fun e_inlineButtonsActOnTheirOwnRowAndColumn() {
        signedIn()
        val bot = runBlocking { boris.api(BotApi::class.java).createBot(CreateBotRequest("weekbot", "Неделя")).body()!! }
        val group = runBlocking { boris.chat.createGroupRoom(CreateGroupRoomRequest("Планы", listOf(myUserId()))).body()!! }
        runBlocking { boris.api(BotApi::class.java).addBotToRoom(bot.id, AddBotToRoomRequest(group.id)) }
        // Row one holds the callbacks day_mon and day_tue; row two holds only the URL button.
        val keyboard = """{"inline_keyboard":[[{"text":"Понедельник","callback_data":"day_mon"},{"text":"Вторник","callback_data":"day_tue"}],[{"text":"Сайт","url":"https://example.org/week"}]]}"""
        // Posts as the bot by its token, into the group that Boris created and the bot joined
        // above.
        stubPost("_stub/bot/${bot.token}/send", """{"room_id":"${group.id}","text":"Какой день?","reply_markup":$keyboard}""")

        click("Планы")
        waitFor(text(ChatR.string.chat_input_message_hint))
        // The group can be listed before the bot's message reaches the device.
        waitFor("Какой день?")
        scrollTo("Вторник")
        compose.onNodeWithText("Вторник").performClick()
        // Only the second button of the first row was tapped, so its callback data must reach the
        // bot's updates.
        eventually { "day_tue" in stubGet("_stub/bot/${bot.token}/updates") }
        compose.onNodeWithText("Сайт").performClick()
        // Robolectric records started activities instead of opening them; a null result makes the
        // assertion fail instead of throwing.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://example.org/week", opened?.dataString)
    }

    /**
     * Uses the group "Планы" that test e created, so it depends on name order.
     */
    @Test
    fun f_leavingAGroupClosesItsScreen() {
        signedIn()
        click("Планы")
        waitFor(text(ChatR.string.chat_input_message_hint))
        // The second tap on the same text hits the open chat's title, which opens the chat info.
        click("Планы")
        click(text(ChatR.string.chat_info_action_leave))
        // With the confirmation shown, two nodes carry the leave label, and the second in order is
        // tapped.
        compose.onAllNodes(hasText(text(ChatR.string.chat_info_action_leave)))[1].performClick()
        waitFor(text(Screen.Chats.titleRes))
    }

    @Test
    fun g_chatTitleOpensThePeersProfile() {
        signedIn()
        openBorisChatWith("Загляни в профиль")
        // The title opens the profile once the peer is among the loaded members (the call button shows then).
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(hasContentDescription(text(ChatR.string.chat_action_audio_call))).fetchSemanticsNodes().isNotEmpty() }
        // "boris" is the peer's title in the private chat.
        click("boris")
        waitFor(text(ChatR.string.user_profile_action_call))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun h_approvedContactsShowAtOnceAndAGroupTakesTwoOfThem() {
        signedIn()
        // Each new user sends the app's user a contact request at once.
        val friends = listOf("vera", "gleb").map { name ->
            otherUser("$name@example.org").also { runBlocking { it.api(ContactApi::class.java).createContactRequest(CreateContactRequestRequest(myUserId())) } }
        }
        compose.onNodeWithContentDescription(text(R.string.nav_contacts)).performClick()
        // Matches the scrollable list, meaning a node with scroll-to-index that also has a
        // vertical scroll range.
        val list = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        listOf("vera", "gleb").forEach { name ->
            // The requests arrive with the tab's reload, above the list's first row.
            compose.waitUntil(PATIENCE_MS) { runCatching { compose.onNode(list).performScrollToNode(hasText(name)) }.isSuccess }
            compose.onNodeWithText(name).performClick()
            click(text(R.string.chats_request_approve))
            // Goes back from the request screen to the contacts tab before the next name.
            Espresso.pressBack()
        }
        // Both show as contacts in the open tab once the requests are answered.
        val requests = text(R.string.chats_requests_section)
        compose.waitUntil(PATIENCE_MS) {
            has("vera") && has("gleb") && compose.onAllNodes(hasText(requests, substring = true)).fetchSemanticsNodes().isEmpty()
        }

        click(text(Screen.Chats.titleRes))
        compose.onNodeWithContentDescription(text(R.string.action_more)).performClick()
        click(text(R.string.chats_menu_create_group))
        waitFor(text(ChatR.string.chat_create_group_name_hint))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Соседи")
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(list).fetchSemanticsNodes().isNotEmpty() }
        listOf("vera", "gleb").forEach { name ->
            compose.onNode(list).performScrollToNode(hasText(name))
            // Several nodes may carry the name, and the last one is tapped.
            compose.onAllNodes(hasText(name)).onLast().performClick()
        }
        compose.onNodeWithText(text(ChatR.string.chat_create_group_button)).performClick()
        eventually {
            // friends[1] is gleb; three members are the app's user, vera and gleb.
            runBlocking { friends[1].chat.getRooms().body()!!.rooms }.any { it.name == "Соседи" && it.members.orEmpty().size == 3 }
        }
    }

    @Test
    fun i_theAutoDeleteTimerIsSetFromTheChatMenu() {
        signedIn()
        openBorisChatWith("Поставь таймер")
        compose.onNodeWithContentDescription(text(ChatR.string.chat_action_more)).performClick()
        click(text(ChatR.string.chat_autodelete_menu))
        click(text(ChatR.string.chat_autodelete_1day))
        // The one-day choice must reach the server as 86 400 seconds, which is 24 × 60 × 60.
        eventually { stubState { rooms.getValue(borisRoom.id).autoDeleteTtl } == 86_400 }
    }

    /**
     * Each call builds its own OkHttpClient and closes the response through use; body!! fails on a
     * missing body.
     */
    private fun stubPost(path: String, json: String) =
        OkHttpClient().newCall(Request.Builder().url(server.url(path)).post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }

    private fun stubGet(path: String) =
        OkHttpClient().newCall(Request.Builder().url(server.url(path)).build()).execute().use { it.body!!.string() }
}
