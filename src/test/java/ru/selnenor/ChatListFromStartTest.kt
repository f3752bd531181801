/*
 * Has Dana, made a contact of the signed-in user, write into a private chat. The test then clears
 * that chat from the chat list's long-press menu and confirms the wipe. The server copy that Dana
 * reads must end up with no messages.
 */
package ru.selnenor

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Test
import ru.selnenor.chat.core.model.CreatePrivateRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest

/** Chat list jobs from the start: clearing a chat's history from the row menu. */
class ChatListFromStartTest : AppFromStart() {
    @Test
    fun clearHistoryFromTheRowMenuWipesTheChat() {
        signedIn()
        val dana = contact(otherUser("dana@example.org")).chat
        val room = runBlocking {
            val room = dana.getOrCreatePrivateRoom(CreatePrivateRoomRequest(targetUserId = myUserId())).body()!!
            dana.sendMessage(room.id, SendMessageRequest(content = "Стереть это", clientId = "d1"))
            room
        }
        // The message text is the chat's preview in the list, so its row appears only after the
        // message is synced.
        waitFor("Стереть это")
        compose.onNodeWithText("Стереть это").performTouchInput { longClick() }
        waitFor(text(R.string.chats_clear_history))
        compose.onNodeWithText(text(R.string.chats_clear_history)).performClick()
        waitFor(text(R.string.chats_wipe_confirm))
        compose.onNodeWithText(text(R.string.chats_wipe_confirm)).performClick()

        // Read through Dana's client: a null body counts as empty, so the check passes once the
        // server has no messages for her.
        eventually { runBlocking { dana.getMessages(room.id).body()?.messages.orEmpty().isEmpty() } }
    }
}
