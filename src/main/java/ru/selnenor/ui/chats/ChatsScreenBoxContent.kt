/*
 * Draws the overlays of the chats screen inside a Box: a floating action button, a snackbar host
 * and two optional full screens. The folder reorder screen appears while showReorderFolders is
 * true, and the chat search screen while showChatSearch is true. The caller owns the MutableState
 * flags, and this class opens and closes overlays only by writing to them. When a chat is opened
 * from search, the search flag is cleared first, then the view model is updated, then openChat is
 * called.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.core.viewmodel.BaseChatsUiState
import ru.selnenor.chat.ui.theme.ChatListColors
import ru.selnenor.chat.ui.util.getChatTitle
import ru.selnenor.ui.theme.AppColors

/**
 * The uiState and flag fields are State objects, so their values are read at each composition.
 * displayableRooms, listColors and the title strings are fixed when the instance is built, so new
 * values need a new instance.
 */
internal class ChatsScreenBoxContent(
    private val bottomContentInset: Dp,
    private val colors: AppColors,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: ChatsViewModel,
    private val displayableRooms: List<ChatRoom>,
    private val listColors: ChatListColors,
    private val onNavigateToChat: (String, String, String) -> Unit,
    private val uiState: State<BaseChatsUiState>,
    private val savedTitleRes: String,
    private val chatFallbackRes: String,
    private val showComposeSheet: MutableState<Boolean>,
    private val showReorderFolders: MutableState<Boolean>,
    private val showChatSearch: MutableState<Boolean>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(
        chatsListScreen: BoxScope,
    ) {
        FloatingActionButton(
            onClick = { showComposeSheet.value = true },
            modifier =
            with(chatsListScreen) {
                Modifier.align(Alignment.BottomEnd)
            }
                .padding(end = 16.dp, bottom = 16.dp + bottomContentInset),
            shape = CircleShape,
            containerColor = colors.teal,
            contentColor = colors.textOnAccent,
            content = ChatsScreenSlots.newMessageFabIcon,
        )
        SnackbarHost(
            hostState = snackbarHostState,
            modifier =
            with(chatsListScreen) {
                // The vertical padding of 88.dp applies to both top and bottom, which keeps the
                // snackbar above the button's area.
                Modifier.align(Alignment.BottomCenter)
            }
                .padding(horizontal = 16.dp, vertical = 88.dp),
        )
        // These overlays are composed after the button and snackbar, so the Box draws them on top.
        // The folders are read again on each recomposition, and committing hands the new order to
        // reorderFolders.
        if (showReorderFolders.value) {
            val folders =
                uiState.value.folders
            FolderReorderScreen(
                initialFolders = folders,
                onCommit = { viewModel.reorderFolders(it) },
                onClose = { showReorderFolders.value = false },
            )
        }
        if (showChatSearch.value) {
            val chatSearchRooms =
                displayableRooms
            val chatSearchUserId =
                uiState.value.currentUserId.orEmpty()
            val chatSearchColors =
                listColors
            // A room that is already known is marked as read and titled with getChatTitle, using
            // the saved-chat and fallback strings. A discovered user triggers loadData and uses
            // the title given by the search screen.
            ChatSearchScreen(
                rooms = chatSearchRooms,
                currentUserId = chatSearchUserId,
                chatListColors = chatSearchColors,
                onBack = { showChatSearch.value = false },
                onOpenRoom = { room ->
                    showChatSearch.value = false
                    viewModel.markAsRead(room.id)
                    openChat(
                        viewModel = viewModel,
                        onNavigateToChat = onNavigateToChat,
                        roomId = room.id,
                        title =
                        getChatTitle(
                            room = room,
                            currentUserId =
                            uiState.value.currentUserId,
                            savedTitle = savedTitleRes,
                            fallbackTitle = chatFallbackRes,
                        ),
                    )
                },
                onOpenDiscoveredUser = { roomId, title ->
                    showChatSearch.value = false
                    viewModel.loadData()
                    openChat(
                        viewModel = viewModel,
                        onNavigateToChat = onNavigateToChat,
                        roomId = roomId,
                        title = title,
                    )
                },
            )
        }
    }
}
