/*
 * Renders ChatDetailScreen inside a Compose test rule under Robolectric, from one fixed
 * BaseChatDetailUiState: a private room with two members, one text message and one photo message.
 * setScreen passes no-op lambdas, nulls and false flags for every callback and option, so what the
 * tests see comes only from the state and the screen's own local UI state. Strings are looked up
 * through R.string, so the assertions follow the resource text for the current locale. One test
 * checks the title, the text message, the photo's description and the attach button; the other
 * checks that the attachment sheet appears only after tapping attach.
 */
package ru.selnenor.chat.ui

import android.content.Context
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.screen.ChatDetailScreen
import ru.selnenor.chat.ui.screen.ChatWallpaperSpec

/** The whole conversation screen drawn from a state: toolbar, messages, and the attachment sheet. */
@RunWith(RobolectricTestRunner::class)
class ChatDetailScreenTest {
    /**
     * The rule hosts the composition, and each test calls setContent once through setScreen.
     */
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Only userId and name differ between members; the role fields are the same for both.
     */
    private fun member(userId: String, name: String) = ChatMember(
        userId = userId,
        name = name,
        email = "$userId@example.test",
        role = "member",
        userRole = "parent",
        joinedAt = "2024-01-01T00:00:00Z",
    )

    /**
     * The chat title is the same text as the peer member's name.
     */
    private val state = BaseChatDetailUiState(
        roomId = ROOM,
        chatTitle = "Анна",
        roomType = "private",
        currentUserId = ME,
        members = listOf(member(ME, "Я"), member(PEER, "Анна")),
        messages = listOf(textMessage("m1", "Встретимся у школы"), photoMessage("m2", "school.jpg")),
    )

    /**
     * No callback changes the state, so anything that appears after a tap must come from state
     * kept inside the screen, which the attach test relies on.
     */
    private fun setScreen() {
        compose.setContent {
            // rememberLazyListState has to be called inside the composition, so it is created here
            // rather than in a field.
            ChatDetailScreen(
                state = state,
                colors = TestChatColors,
                listState = rememberLazyListState(),
                onLoadOlder = {},
                onBack = {},
                onTextChange = {},
                onSend = {},
                onSendLongPress = {},
                onAttachImage = {},
                onAttachVideo = {},
                onAttachFile = {},
                onAttachCamera = {},
                onPickRecentMedia = {},
                onMessageContextMenu = {},
                onToggleSelection = {},
                onAddReaction = { _, _ -> },
                onRemoveReaction = { _, _ -> },
                onPollVote = { _, _, _ -> },
                onCreatePoll = { _, _, _ -> },
                onChecklistToggle = { _, _, _, _ -> },
                onCreateChecklist = { _, _ -> },
                onPickLocation = {},
                onClearReply = {},
                onCancelEdit = {},
                onClearAttachmentDraft = {},
                onComposerCaptionChange = {},
                onComposerRemoveItem = {},
                onComposerAddMore = {},
                onComposerSend = {},
                onComposerSendLongPress = {},
                onComposerDismiss = {},
                onMentionSelected = {},
                onDeleteMessages = {},
                onForwardMessages = {},
                onClearSelection = {},
                onShowMembers = {},
                onOpenUserProfile = { _, _ -> },
                onCall = { _, _, _ -> },
                onStartGroupCall = {},
                onJoinGroupCall = {},
                onMuteDialog = {},
                onMuteTimedDialog = {},
                onMuteSound = {},
                onMuteForever = {},
                onUnmute = {},
                onClearDialog = {},
                onDeleteRoomDialog = {},
                readOnly = false,
                onAcceptRoom = {},
                onDeclineRoom = {},
                onScrollToMessage = {},
                onPinMessage = {},
                onUnpinMessage = {},
                onHideContextMenu = {},
                onSetReplyToMessage = {},
                onCopyMessage = {},
                onDeleteMessage = {},
                onRetryMessage = {},
                onDeleteFailedMessage = {},
                onEditMessage = {},
                onDeleteAlbum = {},
                onForwardMessage = {},
                onReplyQuoteClick = {},
                onDismissDeleteDialog = null,
                onConfirmDelete = null,
                onAttachmentClick = {},
                onEnsureImagePreview = {},
                onStartMediaDownload = {},
                onCancelMediaDownload = {},
                allowSenderClick = false,
                onSenderClick = {},
                onInlineButtonClick = { _, _, _ -> },
                isMediaAnchorHighlighted = { false },
                isSearchHighlighted = { false },
                showUnviewedIndicator = false,
                unviewedCount = 0,
                unviewedEmoji = null,
                showScrollToBottomIndicator = false,
                onJumpToUnviewed = {},
                onScrollToBottom = {},
                applyStatusBarPadding = false,
                overlayContent = {},
                dialogContent = {},
                mediaContent = {},
                topBannerContent = {},
                layoutLog = {},
                chatBodyLog = {},
                onDismissUnreadDivider = {},
                onUserScrollGesture = {},
                onPersistScrollPosition = { _, _ -> },
                onStartVoiceRecording = {},
                onCancelVoiceRecording = {},
                onLockVoiceRecording = {},
                onFinishVoiceRecording = {},
                onStopVoiceRecordingToPreview = {},
                onPlayPauseVoiceDraft = {},
                onDiscardVoiceDraft = {},
                onSendVoiceDraft = {},
                onVoicePlayPause = {},
                onCycleVoiceSpeed = {},
                onTranscribeVoice = {},
                voicePlayerPositionMs = { 0L },
                onToggleVideoNoteMode = {},
                onStartVideoNote = {},
                onCancelVideoNote = {},
                onFinishVideoNote = {},
                onVideoNotePreviewReady = { _, _ -> },
                roundVideoPlayer = null,
                onRoundVideoVisibilityChanged = {},
                onRoundVideoTap = {},
                roundVideoPositionMs = { 0L },
                onTranslateMessage = {},
                onHideTranslation = {},
                onToggleTranslateAll = {},
                onAutoDeleteDialog = {},
                showAutoDeleteOption = false,
                wallpaper = ChatWallpaperSpec.None,
                onWallpaperOption = {},
                showWallpaperOption = true,
                onCreateShortcut = {},
                showShortcutOption = true,
                showSearch = true,
                onOpenSearch = {},
                onSearchQueryChange = {},
                onSearchNext = {},
                onSearchPrev = {},
                onCloseSearch = {},
                gifSearch = { _, _ -> Result.success(GifPage()) },
                gifTrending = { Result.success(GifPage()) },
                onGifPicked = {},
                onStickerPicked = {},
            )
        }
    }

    @Test
    fun screenShowsTitleMessagesAndComposer() {
        setScreen()
        // onNodeWithText fails when more than one node matches, so this text must appear exactly
        // once on screen.
        compose.onNodeWithText("Анна").assertIsDisplayed()
        compose.onNodeWithText("Встретимся у школы").assertIsDisplayed()
        // The photo is found by a content description equal to its file name; assertExists only
        // requires it in the tree, not drawn.
        compose.onNodeWithContentDescription("school.jpg").assertExists()
        compose.onNodeWithContentDescription(context.getString(R.string.chat_input_attach)).assertIsDisplayed()
    }

    @Test
    fun attachButtonOpensTheAttachmentSheet() {
        setScreen()
        val gallery = context.getString(R.string.chat_attach_gallery)
        // Checks that the sheet is not in the tree before the tap.
        compose.onNodeWithText(gallery).assertDoesNotExist()
        compose.onNodeWithContentDescription(context.getString(R.string.chat_input_attach)).performClick()
        // Lets recomposition and any sheet animation settle before the sheet is checked.
        compose.waitForIdle()
        compose.onNodeWithText(gallery).assertIsDisplayed()
        // assertExists accepts entries that are in the tree even when they are not shown on
        // screen.
        compose.onNodeWithText(context.getString(R.string.chat_attach_poll)).assertExists()
        compose.onNodeWithText(context.getString(R.string.chat_attach_checklist)).assertExists()
    }
}
