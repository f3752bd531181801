package ru.selnenor

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Test
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest

/**
 * The jobs the start reaches: sign-in is welcome, e-mail, the mailed code, a new user's profile and
 * the skipped permission steps, then the chat list; there a message from another user is opened,
 * the chat request accepted and the message answered.
 */
class FromStartTest : AppFromStart() {
    @Test
    fun signInByMailedCodeThenAnswerAMessageFromAnotherUser() {
        signIn("anna@example.org", "anna_k")
        assertNotNull(runBlocking { compose.activity.tokenManager.accessToken.first() })

        val boris = otherUser("boris@example.org").chat
        val room = runBlocking {
            val room = boris.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!
            boris.sendMessage(room.id, SendMessageRequest(content = "Привет, Анна", clientId = "b1"))
            room
        }

        // A first message from someone not in the contacts comes as a chat request, accepted in the chat.
        waitFor(text(ru.selnenor.chat.ui.R.string.chat_room_pending_request))
        compose.onNodeWithText(text(ru.selnenor.chat.ui.R.string.chat_room_pending_request)).performClick()
        waitFor(text(ru.selnenor.chat.ui.R.string.chat_action_accept))
        compose.onNodeWithText(text(ru.selnenor.chat.ui.R.string.chat_action_accept)).performClick()
        waitFor(compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_input_message_hint))
        waitFor("Привет, Анна")
        compose.onNode(hasSetTextAction()).performTextInput("И тебе привет")
        compose.onNodeWithContentDescription(compose.activity.getString(ru.selnenor.chat.ui.R.string.chat_action_send)).performClick()

        eventually { runBlocking { boris.getMessages(room.id).body()?.messages.orEmpty().any { it.content == "И тебе привет" } } }
    }
}
