/*
 * Renders ChatScreenBody in a Compose test rule under Robolectric and checks what it draws and
 * which callbacks it fires. setBody stores the messages in the snapshot state `shown`, then
 * composes ChatReactionViewTracker and ChatScreenBody over one remembered LazyListState. A test
 * can later reassign `shown` to recompose both with a new list, and every callback a test doesn't
 * pass is a no-op. The composer test composes the body itself and keeps the field text in
 * remembered state, so typed input flows back into bodyState. Resource strings are read through
 * the application context, so assertions follow the app's own texts.
 */
package ru.selnenor.chat.ui

import android.content.Context
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.MessageReaction
import ru.selnenor.chat.ui.components.CHAT_MESSAGE_LIST_TAG
import ru.selnenor.chat.ui.components.ChatReactionViewTracker
import ru.selnenor.chat.ui.components.ChatScreenBody
import ru.selnenor.chat.ui.model.ChatBodyState

/** The conversation body: the message list drawn from its state, and the composer sending. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenBodyTest {
    /**
     * The annotation goes on the property's getter because JUnit reads rules from public fields or
     * methods, and a Kotlin property exposes only the getter.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * Used only to resolve the send button's content description from resources.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    // The messages drawn; a test may replace them after the first frame, as the screen's state
    // is emitted again.
    private var shown by mutableStateOf(emptyList<Message>())

    /**
     * Composes the body once per test, since the compose rule rejects a second setContent;
     * parameters a test leaves out become no-op callbacks, no unread marker and an empty composer.
     */
    private fun setBody(
        messages: List<Message>,
        text: String = "",
        onTextChange: (String) -> Unit = {},
        onSend: () -> Unit = {},
        onEnsureImagePreview: (Message) -> Unit = {},
        firstUnreadMessageId: String? = null,
        onMarkViewed: (List<String>) -> Unit = {},
    ) {
        // Assigned before composing, so the first frame already holds these messages; tracker and
        // body both read `shown`, not the parameter, which lets a later reassignment reach them.
        shown = messages
        compose.setContent {
            val listState = rememberLazyListState()
            // Joined as the chat screen joins them: one list state, the same messages.
            ChatReactionViewTracker(shown, ME, listState, onMarkViewed)
            ChatScreenBody(
                bodyState = ChatBodyState(currentUserId = ME, roomType = "private", messageText = text),
                messages = shown,
                firstUnreadMessageId = firstUnreadMessageId,
                hasMore = false,
                onLoadOlder = {},
                colors = TestChatColors,
                listState = listState,
                onMessageContextMenu = {},
                onToggleSelection = {},
                onSwipeReply = {},
                onReplyQuoteClick = {},
                onAddReaction = { _, _ -> },
                onRemoveReaction = { _, _ -> },
                onPollVote = { _, _, _ -> },
                onChecklistToggle = { _, _, _, _ -> },
                onCallMessageClick = {},
                onAttachmentClick = {},
                onEnsureImagePreview = onEnsureImagePreview,
                onStartMediaDownload = {},
                onCancelMediaDownload = {},
                allowSenderClick = false,
                onSenderClick = {},
                onInlineButtonClick = { _, _, _ -> },
                isMediaAnchorHighlighted = { false },
                isSearchHighlighted = { false },
                onTextChange = onTextChange,
                onSend = onSend,
                onSendLongPress = {},
                onAttachClick = {},
                onMentionSelected = {},
                onClearReply = {},
                onCancelEdit = {},
                onClearAttachmentDraft = {},
            )
        }
    }

    @Test
    fun listShowsTextAndPhotoMessages() {
        val previewRequests = mutableListOf<String>()
        setBody(
            messages = listOf(
                textMessage("m1", "Привет! Как дела?"),
                photoMessage("m2", "beach.jpg"),
                textMessage("m3", "Отлично", senderId = ME),
            ),
            onEnsureImagePreview = { previewRequests += it.id },
        )
        compose.onNodeWithTag(CHAT_MESSAGE_LIST_TAG).assertIsDisplayed()
        compose.onNodeWithText("Привет! Как дела?").assertIsDisplayed()
        compose.onNodeWithText("Отлично").assertIsDisplayed()
        // The photo is drawn as a picture named after its file, not as text.
        compose.onNodeWithContentDescription("beach.jpg").assertExists()
        // A photo without a local preview asks for one, and only the photo does.
        compose.waitForIdle()
        // The whole list is compared, so neither text message may ask for a preview, and the photo
        // may ask only once up to idle.
        assertEquals(listOf("m2"), previewRequests)
    }

    @Test
    fun reactionsAreMarkedViewedOnlyOnMessagesShownOnScreen() {
        // Forty of my messages, each with a reaction of the peer's, and the peer's unread reply
        // below them, so the unread divider is a row between the messages.
        val mine = (1..40).map { n ->
            textMessage("m$n", "Сообщение $n", senderId = ME).copy(
                reactions = listOf(MessageReaction("r$n", "m$n", PEER, emoji = "👍", createdAt = "2024-05-17T10:20:00Z")),
            )
        }
        // Collects every id passed across all calls of onMarkViewed, so an off-screen id from any
        // call is caught below.
        val marked = mutableListOf<String>()
        val reply = textMessage("m41", "Ответ")
        setBody(mine + reply, firstUnreadMessageId = "m41", onMarkViewed = { marked += it })
        // The reply's status changes once the list is laid out, as the chat's state moves on.
        compose.waitForIdle()
        // Reassigning the state after the first layout recomposes tracker and list with a fresh
        // list whose last message differs only in status.
        shown = mine + reply.copy(status = "delivered")

        // Polls for up to 5 000 ms until at least one id is reported; the test fails with a
        // timeout if none arrive.
        compose.waitUntil(5_000) { marked.isNotEmpty() }
        // Each id maps back to its text by dropping the prefix, e.g. m40 gives the text ending in
        // 40; forty rows don't all fit on screen, so marking a row out of view fails
        // assertIsDisplayed.
        marked.forEach { id -> compose.onNodeWithText("Сообщение ${id.removePrefix("m")}").assertIsDisplayed() }
    }

    @Test
    fun composerReportsTypingAndSends() {
        var sent = 0
        var typed = ""
        compose.setContent {
            // Kept in composition state so each onTextChange feeds the text back into bodyState;
            // without it the field would stay empty and the send button, expected only after
            // typing, would never appear.
            var text by remember { mutableStateOf("") }
            val listState = rememberLazyListState()
            ChatScreenBody(
                bodyState = ChatBodyState(currentUserId = ME, roomType = "private", messageText = text),
                messages = listOf(textMessage("m1", "Привет")),
                hasMore = false,
                onLoadOlder = {},
                colors = TestChatColors,
                listState = listState,
                onMessageContextMenu = {},
                onToggleSelection = {},
                onSwipeReply = {},
                onReplyQuoteClick = {},
                onAddReaction = { _, _ -> },
                onRemoveReaction = { _, _ -> },
                onPollVote = { _, _, _ -> },
                onChecklistToggle = { _, _, _, _ -> },
                onCallMessageClick = {},
                onAttachmentClick = {},
                onEnsureImagePreview = {},
                onStartMediaDownload = {},
                onCancelMediaDownload = {},
                allowSenderClick = false,
                onSenderClick = {},
                onInlineButtonClick = { _, _, _ -> },
                isMediaAnchorHighlighted = { false },
                isSearchHighlighted = { false },
                onTextChange = {
                    typed = it
                    text = it
                },
                onSend = { sent++ },
                onSendLongPress = {},
                onAttachClick = {},
                onMentionSelected = {},
                onClearReply = {},
                onCancelEdit = {},
                onClearAttachmentDraft = {},
            )
        }
        val send = context.getString(R.string.chat_action_send)
        // With an empty field the button records voice instead of sending.
        compose.onNodeWithContentDescription(send).assertDoesNotExist()
        // onNode fails if zero or several nodes match, so the composer must expose exactly one
        // editable field.
        compose.onNode(hasSetTextAction()).performTextInput("Увидимся вечером")
        assertEquals("Увидимся вечером", typed)
        // Passes only if the button with the send description is now shown, and one click must
        // call onSend exactly once.
        compose.onNodeWithContentDescription(send).assertIsDisplayed().performClick()
        assertEquals(1, sent)
    }
}
