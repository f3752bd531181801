/*
 * Renders the chat detail screen as one composable built from a single BaseChatDetailUiState
 * snapshot and many callbacks passed in at construction. invoke() first lays down the wallpaper.
 * It then builds a column with the toolbar, the banners and the message body, and stacks overlays
 * above it: the context menu, the delete dialog, the group-call confirmation, the attachment, poll
 * and checklist sheets, the composer sheet, and the caller's overlay, dialog and media slots. User
 * actions leave only through the callbacks. The only state it writes itself is four MutableState
 * flags: group-call confirmation, attach panel, poll creation and checklist creation. Most
 * wrappers are remembered with state as a key, so each one reads the current context-menu message
 * and room data rather than an older snapshot.
 */
package ru.selnenor.chat.ui.screen

import android.net.Uri
import androidx.camera.core.Preview
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import coil.compose.AsyncImage
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.GifItem
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.components.AttachmentComposerSheet
import ru.selnenor.chat.ui.components.AttachmentOptionsSheet
import ru.selnenor.chat.ui.components.ChatDeleteMessageDialog
import ru.selnenor.chat.ui.components.ChatMessageContextMenu
import ru.selnenor.chat.ui.components.ChatScreenBody
import ru.selnenor.chat.ui.components.ChatToolbar
import ru.selnenor.chat.ui.components.ChecklistCreationSheet
import ru.selnenor.chat.ui.components.GroupCallBanner
import ru.selnenor.chat.ui.components.GroupCallStartConfirmDialog
import ru.selnenor.chat.ui.components.PinnedMessagesBanner
import ru.selnenor.chat.ui.components.PollCreationSheet
import ru.selnenor.chat.ui.model.ChatBodyState
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.chatScreenImePadding

/** Главный слой контента чат-детали: wallpaper, тело чата и верхний chrome. */
internal class ChatDetailScreenContent(
    private val wallpaper: ChatWallpaperSpec,
    private val chatCanvas: Color,
    private val applyStatusBarPadding: Boolean,
    private val state: BaseChatDetailUiState,
    private val onRetryMessage: ((Message) -> Unit)?,
    private val onHideContextMenu: () -> Unit,
    private val onEditMessage: ((Message) -> Unit)?,
    private val onDeleteAlbum: ((Message) -> Unit)?,
    private val onForwardMessage: ((Message) -> Unit)?,
    private val onPinMessage: ((Message) -> Unit)?,
    private val onUnpinMessage: ((Message) -> Unit)?,
    private val onTranslateMessage: ((Message) -> Unit)?,
    private val onHideTranslation: ((Message) -> Unit)?,
    private val colors: ChatUiColors,
    private val onAddReaction: (String, String) -> Unit,
    private val onSetReplyToMessage: (Message) -> Unit,
    private val onCopyMessage: (Message) -> Unit,
    private val onDeleteFailedMessage: ((Message) -> Unit)?,
    private val onDeleteMessage: (Message) -> Unit,
    private val onToggleSelection: (String) -> Unit,
    private val onDismissDeleteDialog: () -> Unit,
    private val onConfirmDelete: (Boolean) -> Unit,
    private val onStartGroupCall: (() -> Unit)?,
    private val showGroupCallStartConfirm: MutableState<Boolean>,
    private val overlayContent: @Composable () -> Unit,
    private val showAttachPanel: MutableState<Boolean>,
    private val onAttachCamera: () -> Unit,
    private val onAttachImage: () -> Unit,
    private val onAttachVideo: () -> Unit,
    private val onAttachFile: () -> Unit,
    private val onPickRecentMedia: (List<Uri>) -> Unit,
    private val showPollCreation: MutableState<Boolean>,
    private val showChecklistCreation: MutableState<Boolean>,
    private val onPickLocation: () -> Unit,
    private val onCreatePoll: (String, List<String>, Boolean) -> Unit,
    private val onCreateChecklist: (String, List<String>) -> Unit,
    private val onComposerCaptionChange: (String) -> Unit,
    private val onComposerRemoveItem: (String) -> Unit,
    private val onComposerAddMore: () -> Unit,
    private val onComposerSend: () -> Unit,
    private val onComposerDismiss: () -> Unit,
    private val onComposerSendLongPress: () -> Unit,
    private val dialogContent: @Composable () -> Unit,
    private val mediaContent: @Composable () -> Unit,
    private val onBack: () -> Unit,
    private val onOpenUserProfile: ((String, String) -> Unit)?,
    private val onShowMembers: () -> Unit,
    private val onCall: (String, String, String) -> Unit,
    private val onMuteDialog: () -> Unit,
    private val onMuteTimedDialog: () -> Unit,
    private val onMuteSound: () -> Unit,
    private val onMuteForever: () -> Unit,
    private val onUnmute: () -> Unit,
    private val onClearDialog: () -> Unit,
    private val onDeleteRoomDialog: () -> Unit,
    private val onDeleteMessages: () -> Unit,
    private val onForwardMessages: () -> Unit,
    private val onClearSelection: () -> Unit,
    private val allowRoomMutations: Boolean,
    private val onToggleTranslateAll: () -> Unit,
    private val onAutoDeleteDialog: () -> Unit,
    private val showAutoDeleteOption: Boolean,
    private val onWallpaperOption: () -> Unit,
    private val showWallpaperOption: Boolean,
    private val onCreateShortcut: () -> Unit,
    private val showShortcutOption: Boolean,
    private val showSearch: Boolean,
    private val onOpenSearch: () -> Unit,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSearchNext: () -> Unit,
    private val onSearchPrev: () -> Unit,
    private val onCloseSearch: () -> Unit,
    private val topBannerContent: @Composable () -> Unit,
    private val onJoinGroupCall: (() -> Unit)?,
    private val onScrollToMessage: (String) -> Unit,
    private val onLoadOlder: () -> Unit,
    private val listState: LazyListState,
    private val onMessageContextMenu: (Message) -> Unit,
    private val onReplyQuoteClick: (Message) -> Unit,
    private val onRemoveReaction: (String, String) -> Unit,
    private val onPollVote: (String, String, List<String>) -> Unit,
    private val onChecklistToggle: (String, String, String, Boolean) -> Unit,
    private val onAttachmentClick: (Message) -> Unit,
    private val onEnsureImagePreview: (Message) -> Unit,
    private val onStartMediaDownload: (Message) -> Unit,
    private val onCancelMediaDownload: (String) -> Unit,
    private val allowSenderClick: Boolean,
    private val onSenderClick: (String) -> Unit,
    private val onInlineButtonClick: (Message, Int, Int) -> Unit,
    private val isMediaAnchorHighlighted: (String) -> Boolean,
    private val isSearchHighlighted: (String) -> Boolean,
    private val onTextChange: (String) -> Unit,
    private val onSend: () -> Unit,
    private val onSendLongPress: () -> Unit,
    private val onMentionSelected: (ChatMember) -> Unit,
    private val onClearReply: () -> Unit,
    private val onCancelEdit: () -> Unit,
    private val onClearAttachmentDraft: () -> Unit,
    private val showUnviewedIndicator: Boolean,
    private val unviewedCount: Int,
    private val unviewedEmoji: String?,
    private val showScrollToBottomIndicator: Boolean,
    private val onJumpToUnviewed: () -> Unit,
    private val onScrollToBottom: () -> Unit,
    private val chatBodyLog: (String) -> Unit,
    private val onDismissUnreadDivider: () -> Unit,
    private val onUserScrollGesture: () -> Unit,
    private val onPersistScrollPosition: (Int, Int) -> Unit,
    private val onStartVoiceRecording: () -> Unit,
    private val onCancelVoiceRecording: () -> Unit,
    private val onLockVoiceRecording: () -> Unit,
    private val onFinishVoiceRecording: () -> Unit,
    private val onStopVoiceRecordingToPreview: () -> Unit,
    private val onPlayPauseVoiceDraft: () -> Unit,
    private val onDiscardVoiceDraft: () -> Unit,
    private val onSendVoiceDraft: () -> Unit,
    private val voicePlayerPositionMs: () -> Long,
    private val onVoicePlayPause: (Message) -> Unit,
    private val onCycleVoiceSpeed: (Message) -> Unit,
    private val onTranscribeVoice: (Message) -> Unit,
    private val onToggleVideoNoteMode: () -> Unit,
    private val onStartVideoNote: () -> Unit,
    private val onCancelVideoNote: () -> Unit,
    private val onFinishVideoNote: () -> Unit,
    private val onVideoNotePreviewReady: (LifecycleOwner, Preview.SurfaceProvider) -> Unit,
    private val roundVideoPlayer: Player?,
    private val roundVideoPositionMs: () -> Long,
    private val onRoundVideoVisibilityChanged: (String) -> Unit,
    private val onRoundVideoTap: (Message) -> Unit,
    private val gifSearch: suspend (String, Int) -> Result<GifPage>,
    private val gifTrending: suspend (Int) -> Result<GifPage>,
    private val onGifPicked: (GifItem) -> Unit,
    private val onStickerPicked: (String) -> Unit,
    private val onAcceptRoom: () -> Unit,
    private val onDeclineRoom: () -> Unit
) {

    // Called as content() from a composable scope, and is meant to run on every recomposition.
    // Because every value comes from constructor fields, a new state snapshot needs a new instance
    // of this class. The remember keys below then rebuild the wrappers that read that state.
    @Composable operator fun invoke() {
        // The outer Box fills the screen and paints the base colour. Its children are stacked in
        // declaration order: wallpaper image, then the main column, then each overlay. Content
        // declared later lies over content declared earlier inside this window.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    when (val spec = wallpaper) {
                        is ChatWallpaperSpec.Solid -> Modifier.background(spec.color)
                        is ChatWallpaperSpec.Gradient -> Modifier.background(spec.brush)
                        else -> Modifier.background(chatCanvas)
                    }
                )
                .let { base ->
                    if (applyStatusBarPadding) {
                        // Status-bar padding is applied to the whole Box only when
                        // applyStatusBarPadding is true. When it is applied, the background and
                        // the wallpaper image also start below the status bar.
                        base.statusBarsPadding()
                    } else {
                        base
                    }
                },
        ) {
            // Only Asset and Image wallpapers need a drawn layer here. Solid and Gradient are
            // already painted by the Box background, and any other spec shows just the chatCanvas
            // colour set above.
            when (val spec = wallpaper) {
                is ChatWallpaperSpec.Asset -> {
                    // ContentScale.Crop with matchParentSize fills the whole Box without
                    // distortion, trimming whichever edges overflow the screen's aspect ratio.
                    Image(
                        painter = painterResource(spec.resId),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                is ChatWallpaperSpec.Image -> {
                    // The remote wallpaper is loaded asynchronously by Coil. Until it arrives, or
                    // if loading fails, the chatCanvas background beneath it stays visible.
                    AsyncImage(
                        model = spec.url,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // A translucent scrim over the remote image keeps bubbles readable. Its tint
                    // follows the canvas colour, not the image itself, since the image's colours
                    // are unknown here.
                    Box(
                        Modifier
                            .matchParentSize()
                            .background(
                                if (chatCanvas.luminance() < 0.5f) {
                                    // A canvas with luminance below 0.5 gets a dark scrim. For
                                    // example, Color.Black has luminance 0, so a black layer at
                                    // 20% alpha darkens the photo.
                                    Color.Black.copy(alpha = 0.2f)
                                } else {
                                    // A light canvas gets only a faint white wash. For example,
                                    // Color.White has luminance 1, so a white layer at 8% alpha is
                                    // drawn.
                                    Color.White.copy(alpha = 0.08f)
                                },
                            ),
                    )
                }
                else -> Unit
            }

            // The column holds the toolbar, banners and message body. chatScreenImePadding is
            // applied here, not on the Box, so the wallpaper and overlays keep their full size
            // while only this column is padded.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .chatScreenImePadding(),
            ) {
                // The toolbar's group-call action is null unless onStartGroupCall is supplied. It
                // is remembered with state as a key so each click checks the current active call
                // and member list.
                val onGroupCallClick: (() -> Unit)? = if (onStartGroupCall != null) {
                    remember(state, onJoinGroupCall, showGroupCallStartConfirm, onStartGroupCall) {
                        {
                            // If a group call is already running and joining is possible, the
                            // click joins it instead of starting a second call.
                            if (state.activeGroupCall != null && onJoinGroupCall != null) {
                                onJoinGroupCall()
                            } else if (groupCallRingableCount(state) > 8) {
                                // Large groups ask for confirmation before ringing everyone
                                showGroupCallStartConfirm.value = true
                            } else {
                                // Small groups start ringing at once. For example, a ringable
                                // count of 8 starts the call directly, while 9 takes the
                                // confirmation branch above.
                                onStartGroupCall()
                            }
                        }
                    }
                } else {
                    null
                }

                // A title tap opens the peer's profile in a private room and falls back to the
                // member list otherwise. It is keyed on state so the peer lookup uses the current
                // members.
                val onTitleClick = remember(state, onOpenUserProfile, onShowMembers) {
                    {
                        // The peer is the first member who is neither the current user nor a bot.
                        // Any room type other than "private" never looks up a peer.
                        val peer = if (state.roomType == "private") {
                            state.members.firstOrNull { member ->
                                member.userId != state.currentUserId && !member.isBot
                            }
                        } else {
                            null
                        }
                        // onShowMembers is the fallback in three cases: no peer was found (for
                        // example, a private room whose only other member is a bot), the room is
                        // not private, or no profile callback was supplied.
                        if (peer != null && onOpenUserProfile != null) {
                            onOpenUserProfile(peer.userId, peer.name)
                        } else {
                            onShowMembers()
                        }
                    }
                }

                // Arguments are positional, so their order must match ChatToolbar's parameter list
                // exactly. Adjacent Boolean or Int parameters would compile even if swapped.
                // Selection mode is derived as selectedMessageIds.isNotEmpty(), and the search hit
                // count is searchHits.size.
                ChatToolbar(
                    state.chatTitle,
                    state.roomType,
                    state.isLoading,
                    state.isOffline,
                    state.notificationLevel,
                    state.members,
                    state.currentUserId,
                    colors,
                    state.roomAvatarUrl,
                    state.typingUsers,
                    state.selectedMessageIds.isNotEmpty(),
                    state.selectedMessageIds.size,
                    state.isDeletingMessages,
                    onBack,
                    onTitleClick,
                    onCall,
                    onGroupCallClick,
                    onMuteDialog,
                    onMuteTimedDialog,
                    onMuteSound,
                    onMuteForever,
                    onUnmute,
                    onClearDialog,
                    onDeleteRoomDialog,
                    onDeleteMessages,
                    onForwardMessages,
                    onClearSelection,
                    allowRoomMutations,
                    state.translateAllActive,
                    onToggleTranslateAll,
                    state.autoDeleteTtlSeconds,
                    onAutoDeleteDialog,
                    showAutoDeleteOption,
                    onWallpaperOption,
                    showWallpaperOption,
                    onCreateShortcut,
                    showShortcutOption,
                    showSearch,
                    state.searchActive,
                    state.searchQuery,
                    state.searchCurrentIndex,
                    state.searchHits.size,
                    state.searchHasMore,
                    state.isSearching,
                    onOpenSearch,
                    onSearchQueryChange,
                    onSearchNext,
                    onSearchPrev,
                    onCloseSearch,
                )

                // The caller's banner slot sits between the toolbar and the built-in group-call
                // and pinned-message banners.
                topBannerContent()

                val activeGroupCall = state.activeGroupCall
                // The banner appears only when both a running call and a join callback exist.
                // Without onJoinGroupCall, a running call shows no banner.
                if (activeGroupCall != null && onJoinGroupCall != null) {
                    GroupCallBanner(activeGroupCall.participantCount, colors, onJoinGroupCall)
                }

                // PinnedMessagesBanner is always composed and receives the full pinned list.
                // Tapping it hands a message id to onScrollToMessage.
                PinnedMessagesBanner(state.pinnedMessages, colors, onScrollToMessage)

                // ChatBodyState is built positionally from the state fields. If its constructor is
                // reordered, this call must be reordered with it, since fields of the same type
                // would otherwise silently trade values.
                val bodyState = ChatBodyState(
                    state.pendingAttachments,
                    state.currentUserId,
                    state.roomType,
                    state.members,
                    state.isLoading,
                    state.isOffline,
                    state.isSending,
                    state.selectedMessageIds,
                    state.attachmentDraft,
                    state.messageText,
                    state.replyingTo,
                    state.editingMessage,
                    state.isEditingMessage,
                    state.typingUsers,
                    state.inlineImagePreviewPaths,
                    state.mediaDownloadProgress,
                    state.mediaUploadProgress,
                    state.mediaDownloadFailed,
                    state.locallyArchivedMediaIds,
                    state.incomingUploads,
                    state.voiceTranscribingIds,
                    state.translationsByMessageId,
                    state.hiddenTranslationIds,
                )

                // The accept/decline bar is supplied as a nullable slot. It exists only while
                // myAcceptState equals "pending_accept", and is null in every other state.
                val acceptBanner: (@Composable () -> Unit)? =
                    if (state.myAcceptState == "pending_accept") {
                        {
                            ChatDetailAcceptDeclineBar(state, colors, onAcceptRoom, onDeclineRoom)
                        }
                    } else {
                        null
                    }

                // A voice draft counts as present whenever a draft file path is set, whatever its
                // duration.
                val hasVoiceDraft = state.voiceDraftPath != null
                // The draft shows as playing only while the shared voice player is both running
                // and bound to the id "voice_draft_preview". Playback of an ordinary message
                // leaves this false.
                val voiceDraftPlaying =
                    state.voicePlayerActiveId == "voice_draft_preview" && state.voicePlayerIsPlaying

                // Handles taps on call-history messages. A one-to-one call in a room whose type is
                // not "group" redials the peer. Anything else joins the running group call if
                // possible. It is keyed on state for the current members and active call.
                val onCallMessageClick = remember(state, onJoinGroupCall, onCall) {
                    { msg: Message ->
                        val call = msg.call
                        // This branch is taken when the message has no call data, or its call is
                        // not a group call, and the room type is not "group". A group call record,
                        // or any tap in a group room, falls to the join branch instead.
                        if ((call == null || !call.isGroup) && state.roomType != "group") {
                            val peer = state.members.firstOrNull { member ->
                                member.userId != state.currentUserId
                            }
                            if (peer != null) {
                                // Unlike the title tap, this peer is the first member other than
                                // the current user, and bots are not excluded. If that member's
                                // name is blank, the chat title is used instead.
                                val name = peer.name.ifBlank { state.chatTitle }
                                // The call type is copied from the tapped message, with "audio" as
                                // the fallback. For example, a message with no call data in a
                                // private room dials the peer as an audio call.
                                onCall(peer.userId, name, msg.call?.callType ?: "audio")
                            }
                        } else if (state.activeGroupCall != null && onJoinGroupCall != null) {
                            // Joining happens only if a group call is active and a join callback
                            // exists. Otherwise the tap does nothing.
                            onJoinGroupCall()
                        }
                    }
                }

                // Opening the attach panel only flips the shared flag. The options sheet below is
                // composed whenever that flag is true.
                val onAttachClick = remember(showAttachPanel) {
                    { showAttachPanel.value = true }
                }

                // Also positional, so the order must track ChatScreenBody's signature.
                // Modifier.weight(1f) gives the body all column height left after the toolbar and
                // banners, so the composer stays at the bottom.
                ChatScreenBody(
                    bodyState,
                    state.messages,
                    state.hasMore,
                    onLoadOlder,
                    colors,
                    listState,
                    onMessageContextMenu,
                    onToggleSelection,
                    onSetReplyToMessage,
                    onReplyQuoteClick,
                    onAddReaction,
                    onRemoveReaction,
                    onPollVote,
                    onChecklistToggle,
                    onCallMessageClick,
                    onAttachmentClick,
                    onEnsureImagePreview,
                    onStartMediaDownload,
                    onCancelMediaDownload,
                    allowSenderClick,
                    onSenderClick,
                    onInlineButtonClick,
                    isMediaAnchorHighlighted,
                    isSearchHighlighted,
                    onTextChange,
                    onSend,
                    onSendLongPress,
                    onAttachClick,
                    onMentionSelected,
                    onClearReply,
                    onCancelEdit,
                    onClearAttachmentDraft,
                    Modifier.weight(1f),
                    showUnviewedIndicator,
                    unviewedCount,
                    unviewedEmoji,
                    showScrollToBottomIndicator,
                    onJumpToUnviewed,
                    onScrollToBottom,
                    acceptBanner,
                    state.firstUnreadMessageId,
                    chatBodyLog,
                    onDismissUnreadDivider,
                    onUserScrollGesture,
                    onPersistScrollPosition,
                    state.isRecording,
                    state.isRecordingLocked,
                    state.recordingDurationMs,
                    onStartVoiceRecording,
                    onCancelVoiceRecording,
                    onLockVoiceRecording,
                    onFinishVoiceRecording,
                    onStopVoiceRecordingToPreview,
                    hasVoiceDraft,
                    state.voiceDraftDurationMs,
                    voiceDraftPlaying,
                    onPlayPauseVoiceDraft,
                    onDiscardVoiceDraft,
                    onSendVoiceDraft,
                    state.voicePlayerActiveId,
                    state.voicePlayerIsPlaying,
                    voicePlayerPositionMs,
                    state.voicePlayerDurationMs,
                    state.voicePlayerSpeed,
                    onVoicePlayPause,
                    onCycleVoiceSpeed,
                    onTranscribeVoice,
                    state.isVideoNoteMode,
                    state.isRecordingVideoNote,
                    state.videoNoteDurationMs,
                    state.videoNoteMaxDurationSec,
                    onToggleVideoNoteMode,
                    onStartVideoNote,
                    onCancelVideoNote,
                    onFinishVideoNote,
                    onVideoNotePreviewReady,
                    roundVideoPlayer,
                    state.roundVideoActiveId,
                    state.roundVideoIsMuted,
                    state.roundVideoIsPlaying,
                    state.roundVideoExpanded,
                    roundVideoPositionMs,
                    state.roundVideoDurationMs,
                    onRoundVideoVisibilityChanged,
                    onRoundVideoTap,
                    gifSearch,
                    gifTrending,
                    onGifPicked,
                    onStickerPicked,
                )
            }

            // Context-menu actions with an optional callback become null when that callback is
            // absent, so the menu receives no lambda for them. Each present action runs on the
            // message the menu is showing, then closes the menu.
            val onRetry: (() -> Unit)? = if (onRetryMessage != null) {
                remember(state, onRetryMessage, onHideContextMenu) {
                    {
                        // If the menu message has already been cleared, the action is skipped, but
                        // the menu is still hidden. That keeps the menu from staying open after a
                        // stale tap.
                        state.contextMenuMessage?.let { onRetryMessage(it) }
                        onHideContextMenu()
                    }
                }
            } else {
                null
            }

            val onEdit: (() -> Unit)? = if (onEditMessage != null) {
                remember(state, onEditMessage, onHideContextMenu) {
                    {
                        state.contextMenuMessage?.let { onEditMessage(it) }
                        onHideContextMenu()
                    }
                }
            } else {
                null
            }

            val onDeleteAlbumClick: (() -> Unit)? = if (onDeleteAlbum != null) {
                remember(state, onDeleteAlbum, onHideContextMenu) {
                    {
                        state.contextMenuMessage?.let { onDeleteAlbum(it) }
                        onHideContextMenu()
                    }
                }
            } else {
                null
            }

            val onForward: (() -> Unit)? = if (onForwardMessage != null) {
                remember(state, onForwardMessage, onHideContextMenu) {
                    {
                        state.contextMenuMessage?.let { onForwardMessage(it) }
                        onHideContextMenu()
                    }
                }
            } else {
                null
            }

            // The pinned flag is true only while a menu message exists and its id matches a
            // messageId in pinnedMessages. The menu gets both this flag and the pin and unpin
            // actions.
            val contextMenuId = state.contextMenuMessage?.id
            val isPinned = contextMenuId != null &&
                state.pinnedMessages.any { pinned -> pinned.messageId == contextMenuId }

            val onPin: (() -> Unit)? = if (onPinMessage != null) {
                remember(state, onPinMessage, onHideContextMenu) {
                    {
                        state.contextMenuMessage?.let { onPinMessage(it) }
                        onHideContextMenu()
                    }
                }
            } else {
                null
            }

            val onUnpin: (() -> Unit)? = if (onUnpinMessage != null) {
                remember(state, onUnpinMessage, onHideContextMenu) {
                    {
                        state.contextMenuMessage?.let { onUnpinMessage(it) }
                        onHideContextMenu()
                    }
                }
            } else {
                null
            }

            val onTranslate: (() -> Unit)? = if (onTranslateMessage != null) {
                remember(state, onTranslateMessage, onHideContextMenu) {
                    {
                        state.contextMenuMessage?.let { onTranslateMessage(it) }
                        onHideContextMenu()
                    }
                }
            } else {
                null
            }

            val translationId = state.contextMenuMessage?.id
            // A translation counts as shown only when one is stored for the message and the
            // message id is not in hiddenTranslationIds. A stored but hidden translation therefore
            // reports false.
            val isTranslationShown = translationId != null &&
                state.translationsByMessageId[translationId] != null &&
                !state.hiddenTranslationIds.contains(translationId)

            val onHideTranslationClick: (() -> Unit)? = if (onHideTranslation != null) {
                remember(state, onHideTranslation, onHideContextMenu) {
                    {
                        state.contextMenuMessage?.let { onHideTranslation(it) }
                        onHideContextMenu()
                    }
                }
            } else {
                null
            }

            // The reaction action takes the emoji chosen in the menu and pairs it with the menu
            // message's id. Its argument order, message id then emoji, is the order onAddReaction
            // receives.
            val onReact = remember(state, onAddReaction, onHideContextMenu) {
                { emoji: String ->
                    state.contextMenuMessage?.let { onAddReaction(it.id, emoji) }
                    onHideContextMenu()
                }
            }

            val onReply = remember(state, onSetReplyToMessage, onHideContextMenu) {
                {
                    state.contextMenuMessage?.let { onSetReplyToMessage(it) }
                    onHideContextMenu()
                }
            }

            val onCopy = remember(state, onCopyMessage, onHideContextMenu) {
                {
                    state.contextMenuMessage?.let { onCopyMessage(it) }
                    onHideContextMenu()
                }
            }

            // Delete is routed by status. A message whose status is "failed" goes to
            // onDeleteFailedMessage when that callback is supplied. Every other message, and
            // failed ones when that callback is null, goes to onDeleteMessage.
            val onDelete = remember(state, onDeleteFailedMessage, onDeleteMessage, onHideContextMenu) {
                {
                    state.contextMenuMessage?.let { message ->
                        if (message.status == "failed" && onDeleteFailedMessage != null) {
                            onDeleteFailedMessage(message)
                        } else {
                            onDeleteMessage(message)
                        }
                    }
                    onHideContextMenu()
                }
            }

            // Selecting from the menu toggles the message id in the selection set. The same
            // callback is handed to the body for taps in selection mode.
            val onSelect = remember(state, onToggleSelection, onHideContextMenu) {
                {
                    state.contextMenuMessage?.let { onToggleSelection(it.id) }
                    onHideContextMenu()
                }
            }

            // The menu is always composed. Visibility is passed as a separate Boolean, and
            // EMPTY_MESSAGE fills the message slot when none is set, so the menu never receives a
            // null message.
            ChatMessageContextMenu(
                state.contextMenuMessage != null,
                state.contextMenuMessage ?: EMPTY_MESSAGE,
                state.currentUserId,
                colors,
                onHideContextMenu,
                onReact,
                onReply,
                onCopy,
                onDelete,
                onForward,
                onSelect,
                onRetry,
                onEdit,
                onDeleteAlbumClick,
                onPin,
                onUnpin,
                isPinned,
                onTranslate,
                isTranslationShown,
                onHideTranslationClick,
                state.roomAllowedReactions,
                state.recentReactions,
            )

            // onConfirmDelete(false) is passed for the delete-for-me choice.
            val onDeleteForMe = remember(onConfirmDelete) {
                { onConfirmDelete(false) }
            }
            // onConfirmDelete(true) is passed for the delete-for-everyone choice.
            val onDeleteForAll = remember(onConfirmDelete) {
                { onConfirmDelete(true) }
            }
            // ChatDeleteMessageDialog is always composed, and visibility comes from
            // state.showDeleteDialog. Dismissing it goes to the caller, which must clear that
            // flag.
            ChatDeleteMessageDialog(
                state.showDeleteDialog,
                colors,
                onDismissDeleteDialog,
                onDeleteForMe,
                onDeleteForAll,
            )

            // The confirmation appears only after the group-call click set the flag, and only
            // while onStartGroupCall is still supplied.
            if (showGroupCallStartConfirm.value) {
                if (onStartGroupCall != null) {
                    // The count is recomputed at display time, so the dialog shows the ringable
                    // total from the current state rather than the value seen at click time.
                    val ringableCount = groupCallRingableCount(state)
                    // Confirming clears the flag before starting the call, so the dialog leaves
                    // composition even if starting the call triggers further recomposition.
                    val onConfirmGroupCall = remember(showGroupCallStartConfirm, onStartGroupCall) {
                        {
                            showGroupCallStartConfirm.value = false
                            onStartGroupCall()
                        }
                    }
                    // Dismissing only clears the flag, and no call is started.
                    val onDismissGroupCall = remember(showGroupCallStartConfirm) {
                        { showGroupCallStartConfirm.value = false }
                    }
                    GroupCallStartConfirmDialog(ringableCount, colors, onConfirmGroupCall, onDismissGroupCall)
                }
            }

            // The caller's overlay slot is drawn above the context menu and delete dialog but
            // below the attachment, creation and composer sheets.
            overlayContent()

            // While the attach flag is set, every option first closes the panel and then performs
            // its action. This way the panel never stays open under a picker or another sheet.
            if (showAttachPanel.value) {
                val onCamera = remember(showAttachPanel, onAttachCamera) {
                    {
                        showAttachPanel.value = false
                        onAttachCamera()
                    }
                }
                val onImage = remember(showAttachPanel, onAttachImage) {
                    {
                        showAttachPanel.value = false
                        onAttachImage()
                    }
                }
                val onVideo = remember(showAttachPanel, onAttachVideo) {
                    {
                        showAttachPanel.value = false
                        onAttachVideo()
                    }
                }
                val onFile = remember(showAttachPanel, onAttachFile) {
                    {
                        showAttachPanel.value = false
                        onAttachFile()
                    }
                }
                val onRecentMedia = remember(showAttachPanel, onPickRecentMedia) {
                    { uris: List<Uri> ->
                        showAttachPanel.value = false
                        onPickRecentMedia(uris)
                    }
                }
                // Poll and checklist options do not call out. They swap the attach panel for this
                // screen's own creation sheet by flipping two shared flags.
                val onPoll = remember(showAttachPanel, showPollCreation) {
                    {
                        showAttachPanel.value = false
                        showPollCreation.value = true
                    }
                }
                val onChecklist = remember(showAttachPanel, showChecklistCreation) {
                    {
                        showAttachPanel.value = false
                        showChecklistCreation.value = true
                    }
                }
                val onLocation = remember(showAttachPanel, onPickLocation) {
                    {
                        showAttachPanel.value = false
                        onPickLocation()
                    }
                }
                // Dismissing the sheet only clears the flag, and no attachment callback runs.
                val onDismissAttach = remember(showAttachPanel) {
                    { showAttachPanel.value = false }
                }
                AttachmentOptionsSheet(
                    colors,
                    onCamera,
                    onImage,
                    onVideo,
                    onFile,
                    onRecentMedia,
                    onPoll,
                    onChecklist,
                    onLocation,
                    onDismissAttach,
                )
            }

            // The poll sheet closes itself before passing the question, the options and the
            // multiple-choice flag on.
            if (showPollCreation.value) {
                val onCreate = remember(showPollCreation, onCreatePoll) {
                    { question: String, options: List<String>, multiple: Boolean ->
                        showPollCreation.value = false
                        onCreatePoll(question, options, multiple)
                    }
                }
                val onDismissPoll = remember(showPollCreation) {
                    { showPollCreation.value = false }
                }
                PollCreationSheet(colors, onCreate, onDismissPoll)
            }

            // The checklist sheet closes itself first, then passes the title and item list to
            // onCreateChecklist.
            if (showChecklistCreation.value) {
                val onCreate = remember(showChecklistCreation, onCreateChecklist) {
                    { title: String, items: List<String> ->
                        showChecklistCreation.value = false
                        onCreateChecklist(title, items)
                    }
                }
                val onDismissChecklist = remember(showChecklistCreation) {
                    { showChecklistCreation.value = false }
                }
                ChecklistCreationSheet(colors, onCreate, onDismissChecklist)
            }

            // The composer sheet is driven only by state: it shows while any composer items exist
            // and disappears once the list is empty.
            if (state.attachmentComposerItems.isNotEmpty()) {
                // The sheet is marked busy while a send is in progress or the composer is still
                // preparing, so either condition alone is enough.
                AttachmentComposerSheet(
                    state.attachmentComposerItems,
                    state.attachmentComposerCaption,
                    state.isSending || state.isPreparingComposer,
                    colors,
                    onComposerCaptionChange,
                    onComposerRemoveItem,
                    onComposerAddMore,
                    onComposerSend,
                    onComposerDismiss,
                    onComposerSendLongPress,
                )
            }

            // The caller's dialog and media slots come last, so they are stacked above every sheet
            // and dialog composed here.
            dialogContent()
            mediaContent()
        }
    }
}
