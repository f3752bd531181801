package ru.selnenor

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.CreateGroupRoomRequest
import ru.selnenor.chat.core.model.SendMessageRequest
import ru.selnenor.chat.ui.R as ChatR

/**
 * A chat's documents and shared media from the start: a document opened in another app and
 * the shared media tabs. Kira posts into a group through the app's own API interfaces; the
 * user opens the group from the chat list. Apart from MessageJobsFromStartTest, whose file test
 * makes a FileProvider URI: FileProvider keeps the folders of its first use for the JVM's life,
 * while Robolectric gives each test new ones.
 */
class SharedMediaFromStartTest : AppFromStart() {
    private fun click(label: String) {
        waitFor(label)
        compose.onNodeWithText(label).performClick()
    }

    /** Kira's group with the user, holding a PDF [fileName] and a message with a link. */
    private fun groupWithFileAndLink(title: String, fileName: String): ChatRoom {
        val kira = otherUser("kira@example.org")
        return runBlocking {
            val group = kira.chat.createGroupRoom(CreateGroupRoomRequest(title, listOf(myUserId()))).body()!!
            val pdf = MultipartBody.Part.createFormData("file", fileName, "%PDF-1.4 $title".toByteArray().toRequestBody("application/pdf".toMediaType()))
            kira.chat.sendAttachment(group.id, "".toRequestBody(), file = pdf)
            kira.chat.sendMessage(group.id, SendMessageRequest(content = "Маршрут: https://example.org/$fileName", clientId = fileName))
            group
        }
    }

    private fun openGroup(title: String) {
        click(title)
        waitFor(text(ChatR.string.chat_input_message_hint))
    }

    @Test
    fun documentOpensInAnotherApp() {
        signedIn()
        groupWithFileAndLink("Отчёты", "otchet.pdf")
        openGroup("Отчёты")
        click("otchet.pdf")
        compose.waitUntil(PATIENCE_MS) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val view = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        assertEquals("%PDF-1.4 Отчёты", compose.activity.contentResolver.openInputStream(view.data!!)!!.use { String(it.readBytes()) })
    }

    @Test
    fun sharedMediaTabsListTheFilesAndLinks() {
        signedIn()
        groupWithFileAndLink("Фотоклуб", "smeta.pdf")
        openGroup("Фотоклуб")
        click("Фотоклуб")
        // The group's page lists the members, then the shared media with a tab for each kind.
        val page = hasScrollToIndexAction() and !hasTestTag("chat_message_list")
        val links = text(ChatR.string.chat_shared_tab_links) + " 1"
        compose.waitUntil(PATIENCE_MS) { runCatching { compose.onNode(page).performScrollToNode(hasText(links)) }.isSuccess }
        compose.onNodeWithText(links).performClick()
        waitFor("https://example.org/smeta.pdf")
        click(text(ChatR.string.chat_shared_tab_files) + " 1")
        // The file shows in its tab besides its bubble in the chat below the page.
        compose.waitUntil(PATIENCE_MS) { compose.onAllNodes(hasText("smeta.pdf")).fetchSemanticsNodes().size == 2 }
    }
}
