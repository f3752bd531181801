/*
 * Renders ChatsListScreen with FolderActionsRow as its header, fed from a BaseChatsUiState kept in
 * remembered Compose state instead of a view model. Selecting a folder copies the state with a new
 * selectedFolderId. The visible rooms are recomputed through applyFolderFilter, the same filter
 * the real screen uses. The fixtures are a private room, a group room and one folder containing
 * only the private room. The tests check listing, opening a room, narrowing by folder and the
 * create-folder fallback.
 */
package ru.selnenor.ui.chats

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.R
import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.viewmodel.BaseChatsUiState
import ru.selnenor.chat.ui.components.applyFolderFilter
import ru.selnenor.chat.ui.screen.ChatsListScreen
import ru.selnenor.data.ThemeMode
import ru.selnenor.ui.theme.LocalAppColors
import ru.selnenor.ui.theme.SelnenorTheme

/**
 * The chat list as the chats screen builds it, fed from a [BaseChatsUiState] instead of the view
 * model: the rooms of the state are listed, the folder strip shows the state's folders, picking a
 * folder narrows the list with the same filter the screen uses, and without folders the strip is
 * the "create folder" button.
 */
@RunWith(RobolectricTestRunner::class)
class ChatListFoldersTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The email is derived from the id; the other fields are fixed values.
     */
    private fun member(id: String, name: String) = ChatMember(
        userId = id,
        name = name,
        email = "$id@example.org",
        role = "member",
        userRole = "parent",
        joinedAt = "2024-05-01T09:00:00Z",
    )

    /**
     * Every message is sent by PEER.
     */
    private fun message(id: String, roomId: String, text: String) = Message(
        id = id,
        roomId = roomId,
        senderId = PEER,
        senderName = "Анна",
        content = text,
        status = "read",
        createdAt = "2024-05-17T10:15:00Z",
    )

    /**
     * The name is empty, so the row is found by the other member's display name, which the list
     * shows for this private room.
     */
    private val privateRoom = ChatRoom(
        id = "room-anna",
        type = "private",
        name = "",
        members = listOf(member(ME, "Я"), member(PEER, "Анна")),
        lastMessage = message("m1", "room-anna", "Привет!"),
        unreadCount = 2,
        createdAt = "2024-05-01T09:00:00Z",
    )

    /**
     * unreadCount is left at its default, unlike the private room's 2.
     */
    private val groupRoom = ChatRoom(
        id = "room-family",
        type = "group",
        name = "Семья",
        members = listOf(member(ME, "Я"), member(PEER, "Анна"), member("user-3", "Олег")),
        lastMessage = message("m2", "room-family", "Ужин в семь"),
        createdAt = "2024-05-01T09:00:00Z",
    )

    /**
     * The folder contains only the private room, so selecting it should hide the group room.
     */
    private val workFolder = ChatFolder(
        id = "folder-work",
        userId = ME,
        name = "Работа",
        emoji = "💼",
        includeChatIds = listOf(privateRoom.id),
    )

    /**
     * selectedFolderId is not given, so the tests start with no folder selected and both rooms
     * visible.
     */
    private val state = BaseChatsUiState(
        rooms = listOf(privateRoom, groupRoom),
        isLoading = false,
        currentUserId = ME,
        folders = listOf(workFolder),
    )

    /** Draws the list and folder strip for [initial]; folder taps go through the same filter. */
    private fun show(
        initial: BaseChatsUiState,
        onCreateFolder: () -> Unit = {},
        opened: MutableList<String> = mutableListOf(),
    ) {
        compose.setContent {
            SelnenorTheme(mode = ThemeMode.LIGHT) {
                // The state lives in remember, so a folder tap replaces it with a copy and
                // recomposes the list and the strip.
                var current by remember { mutableStateOf(initial) }
                val appColors = LocalAppColors.current
                val listColors = chatListColorsOf(appColors)
                // With no selection, or with an id matching no folder, folder is null. The first
                // test shows both rooms in that case.
                val folder = current.folders.find { it.id == current.selectedFolderId }
                ChatsListScreen(
                    state = current,
                    visibleRooms = applyFolderFilter(current.rooms, folder, current.currentUserId),
                    colors = listColors,
                    onSearchClick = {},
                    onRoomClick = { opened += it.id },
                    header = {
                        FolderActionsRow(
                            uiState = current,
                            appColors = appColors,
                            listColors = listColors,
                            onSelectFolder = { current = current.copy(selectedFolderId = it) },
                            onCreateFolder = onCreateFolder,
                            onEditFolder = {},
                            onDeleteFolder = {},
                            onReorderFolders = {},
                        )
                    },
                )
            }
        }
    }

    @Test
    fun roomsAndFoldersComeFromState() {
        val opened = mutableListOf<String>()
        show(state, opened = opened)

        compose.onNodeWithText("Анна").assertIsDisplayed()
        compose.onNodeWithText("Семья").assertIsDisplayed()
        // The "all" chip's label comes from the chat UI module's resources, not the app's.
        compose.onNodeWithText(context.getString(ru.selnenor.chat.ui.R.string.chat_folder_all)).assertIsDisplayed()
        compose.onNodeWithText("Работа").assertIsDisplayed()

        // Tapping a row passes its room to onRoomClick, which records the id.
        compose.onNodeWithText("Семья").performClick()
        assertEquals(listOf(groupRoom.id), opened)
    }

    @Test
    fun pickingAFolderNarrowsTheList() {
        show(state)

        compose.onNodeWithText("Работа").performClick()
        compose.waitForIdle()

        compose.onNodeWithText("Анна").assertIsDisplayed()
        // The group room is not in workFolder's includeChatIds, so the filter removes its row.
        compose.onNodeWithText("Семья").assertDoesNotExist()

        // Tapping "all" clears the folder selection, and the group room returns.
        compose.onNodeWithText(context.getString(ru.selnenor.chat.ui.R.string.chat_folder_all)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Семья").assertIsDisplayed()
    }

    @Test
    fun withoutFoldersTheStripOffersToCreateOne() {
        var createRequests = 0
        // With an empty folder list the strip shows only the create-folder button.
        show(state.copy(folders = emptyList()), onCreateFolder = { createRequests++ })

        // This label comes from the app's own resources.
        compose.onNodeWithText(context.getString(R.string.chats_create_folder)).performClick()
        assertEquals(1, createRequests)
        compose.onNodeWithText("Работа").assertDoesNotExist()
    }

    private companion object {
        const val ME = "user-me"
        const val PEER = "user-peer"
    }
}
