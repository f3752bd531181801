package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.MessageSearchHit
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.core.model.PinnedMessage
import ru.selnenor.chat.core.model.RoomMediaCounts
import ru.selnenor.chat.core.model.ScheduledMessage

/**
 * Compile-time constant, so it is inlined into callers; changing it means recompiling them.
 */
const val VOICE_DRAFT_SOURCE_ID = "voice_draft_preview"

/**
 * Common UI state for chat detail screens.
 */
data class BaseChatDetailUiState(
    // ── Room identity ────────────────────────────────────────────────
    val roomId: String = "",
    val chatTitle: String = "",
    val roomType: String = "private",
    val currentUserId: String = "",
    val roomAvatarUrl: String? = null,
    val roomDescription: String? = null,
    val roomAllowedReactions: List<String>? = null,
    val autoDeleteTtlSeconds: Int? = null,
    val wallpaperPresetId: String? = null,
    val wallpaperColor: String? = null,
    val wallpaperImageUrl: String? = null,
    val pinnedMessages: List<PinnedMessage> = emptyList(),
    // ── Messages ─────────────────────────────────────────────────────
    val messages: List<Message> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isOffline: Boolean = false,
    // ── Message input ────────────────────────────────────────────────
    val messageText: String = "",
    val isSending: Boolean = false,
    val replyingTo: Message? = null,
    val editingMessage: Message? = null,
    val isEditingMessage: Boolean = false,
    // ── File attachments ─────────────────────────────────────────────
    val pendingAttachments: List<PendingChatAttachment> = emptyList(),
    val attachmentDraft: PendingChatAttachment? = null,
    val inlineImagePreviewPaths: Map<String, String> = emptyMap(),
    val attachmentComposerItems: List<PendingChatAttachment> = emptyList(),
    val attachmentComposerCaption: String = "",
    val isPreparingComposer: Boolean = false,
    // ── Room members ─────────────────────────────────────────────────
    val members: List<ChatMember> = emptyList(),
    // ── Selection mode ───────────────────────────────────────────────
    val selectedMessageIds: Set<String> = emptySet(),
    val isDeletingMessages: Boolean = false,
    // ── Context menu ─────────────────────────────────────────────────
    val contextMenuMessage: Message? = null,
    val showDeleteDialog: Boolean = false,
    // ── Typing indicators ────────────────────────────────────────────
    val typingUsers: Set<String> = emptySet(),
    // ── Voice / video group call ────────────────────────────────────
    val activeGroupCall: ActiveGroupCallInfo? = null,
    // ── Notification mute level ──────────────────────────────────────
    val notificationLevel: String = "all",
    // ── Navigation / feedback signals ────────────────────────────────
    val error: ChatDetailNotice? = null,
    val leftRoom: Boolean = false,
    val navigateToChat: NavigateToChatData? = null,
    val navigateToCall: NavigateToCallData? = null,
    // Private room opened from a member row, waiting for the screen to act on it.
    val createdPrivateRoom: CreatedPrivateRoomData? = null,
    // ── Member management ────────────────────────────────────────────
    val showMembers: Boolean = false,
    val ownedBots: List<Any> = emptyList(),
    val isLoadingMembers: Boolean = false,
    val isLeaving: Boolean = false,
    // ── Chat media tab state ─────────────────────────────────────────
    val chatMediaActiveTab: String = "media",
    val chatMediaCounts: RoomMediaCounts? = null,
    val chatMediaByTab: Map<String, List<Message>> = emptyMap(),
    val chatMediaHasMoreByTab: Map<String, Boolean> = emptyMap(),
    val chatMediaLoadingTabs: Set<String> = emptySet(),
    // ── Add-member dialog state ──────────────────────────────────────
    val showAddMember: Boolean = false,
    val availableParticipants: List<Any> = emptyList(),
    val memberSearchQuery: String = "",
    val memberSearchResults: List<Any> = emptyList(),
    val memberSearchError: String? = null,
    val isSearchingMemberCandidates: Boolean = false,
    val memberHasSearched: Boolean = false,
    val isAddingMember: Boolean = false,
    // ── Upload / download / preview UI state ────────────────────────
    val isUploadingAttachment: Boolean = false,
    val cachedMediaPaths: Map<String, String> = emptyMap(),
    val mediaDownloadProgress: Map<String, Int> = emptyMap(),
    val mediaDownloadFailed: Set<String> = emptySet(),
    val locallyArchivedMediaIds: Set<String> = emptySet(),
    val mediaUploadProgress: Map<String, Int> = emptyMap(),
    val attachmentError: ChatDetailNotice? = null,
    val incomingUploads: Map<String, IncomingUploadInfo> = emptyMap(),
    val imagePreviewPath: String? = null,
    val videoPreviewPath: String? = null,
    /**
     * Id of the message whose media is shown in the media viewer while
     * [imagePreviewPath] is set; null when no specific message is targeted.
     */
    val mediaViewerTargetMessageId: String? = null,
    val attachmentToOpenPath: String? = null,
    val attachmentToOpenMimeType: String? = null,
    val pendingDocumentOpenId: String? = null,
    // ── Room clear / delete / mute busy flags ───────────────────────
    val isClearingRoom: Boolean = false,
    val isDeletingRoom: Boolean = false,
    val isMuting: Boolean = false,
    // ── Message-request gate ────────────────────────────────────────
    // Current user's accept state for the room; defaults to "accepted".
    val myAcceptState: String = "accepted",
    // ── Unread divider ───────────────────────────────────────────────
    // ID of the first unread message when the room is opened; null when
    // there is none.
    val firstUnreadMessageId: String? = null,
    // True when the unread divider should not be rendered for this open
    // of the room.
    val dividerSuppressed: Boolean = false,
    // Unread count captured when the room was opened.
    val unreadCountAtOpen: Int = 0,
    // ── Read state reported by the server ────────────────────────────
    // Messages the peer has not read yet; 0 means the peer has read everything.
    val peerUnreadMessageCount: Int = 0,
    // Unread messages on both sides, see [countEveryoneUnread].
    val totalUnreadMessageCount: Int = 0,
    // Newest own message the peer has read; drives the read ticks.
    val opponentLastReadMessageId: String? = null,
    // Last message id carried by the server's read-state update.
    val remoteReadLastMessageId: String? = null,
    // Cleared whenever the discovered-chats list reports this room.
    val reactionReactorConsent: String? = null,
    val contactAddStatus: String? = null,
    // ── Initial scroll position ──────────────────────────────────────
    // Zero defaults open the list at its start position.
    val initialScrollIndex: Int = 0,
    val initialScrollOffset: Int = 0,

    // ── Reactions upsell ─────────────────────────────────────────────
    // One-shot signal that a reaction requires Premium: the message the reaction was for.
    val reactionUpsellMessageId: String? = null,
    val isPremium: Boolean = false,
    // Recently used reaction emojis.
    val recentReactions: List<String> = emptyList(),

    // ── Voice + round-video recording / playback ────────────────────
    val isRecording: Boolean = false,
    val isRecordingLocked: Boolean = false,
    val recordingDurationMs: Long = 0,
    val voiceDraftPath: String? = null,
    val voiceDraftDurationMs: Long = 0,
    // Round-video mode: the composer records camera+mic instead of voice only.
    val isVideoNoteMode: Boolean = false,
    val isRecordingVideoNote: Boolean = false,
    val videoNoteDurationMs: Long = 0,
    val videoNoteMaxDurationSec: Int = 60,
    // Inline voice player — single active id.
    val voicePlayerActiveId: String? = null,
    val voicePlayerIsPlaying: Boolean = false,
    val voicePlayerDurationMs: Long = 0,
    val voicePlayerSpeed: Float = 1f,
    // Round-video player — single active id.
    val roundVideoActiveId: String? = null,
    val roundVideoIsPlaying: Boolean = false,
    val roundVideoIsMuted: Boolean = true,
    val roundVideoExpanded: Boolean = false,
    val roundVideoDurationMs: Long = 0,

    // ── Voice transcribe ─────────────────────────────────────────────
    // Voice-message ids with an in-flight transcribe request.
    val voiceTranscribingIds: Set<String> = emptySet(),
    // One-shot premium gate, same shape as `reactionUpsellMessageId`.
    val transcribeUpsell: TranscribeUpsell? = null,
    // Transcript by voice-message id.
    val transcribedTexts: Map<String, String> = emptyMap(),

    // ── Translation ──────────────────────────────────────────────────
    // Message ids with an in-flight translation request.
    val translatingIds: Set<String> = emptySet(),
    // Translated text by message id.
    val translationsByMessageId: Map<String, String> = emptyMap(),
    // One-shot premium gate, same shape as `transcribeUpsell`.
    val translateUpsell: TranslateUpsell? = null,
    // Message ids whose translation is hidden.
    val hiddenTranslationIds: Set<String> = emptySet(),
    // True while translation of all messages is active.
    val translateAllActive: Boolean = false,

    // ── Scheduled messages ──────────────────────────────────────────
    val scheduledMessages: List<ScheduledMessage> = emptyList(),
    val showScheduledSheet: Boolean = false,
    val scheduleSendInFlight: Boolean = false,
    val scheduleError: ChatDetailNotice? = null,
    // Whether the send-options sheet is shown.
    val showSendOptionsSheet: Boolean = false,
    // ── In-chat message search ──────────────────────────────────────
    val searchActive: Boolean = false,
    val searchQuery: String = "",
    val searchHits: List<MessageSearchHit> = emptyList(),
    val searchTotal: Int = 0,
    val searchHasMore: Boolean = false,
    val searchCurrentIndex: Int = -1,
    val isSearching: Boolean = false,
    // Message to scroll to for the active search hit.
    val searchScrollTargetMessageId: String? = null,
    // Message to highlight for the active search hit.
    val searchHighlightMessageId: String? = null,
) {
    /** True while the reaction upsell is to be shown. */
    val reactionUpsellPending: Boolean get() = reactionUpsellMessageId != null

    /** True while the transcribe upsell is to be shown. */
    val transcribeUpsellPending: Boolean get() = transcribeUpsell != null

    /** True while the translate upsell is to be shown. */
    val translateUpsellPending: Boolean get() = translateUpsell != null

    /** True once the first screen of messages is shown and no load is running. */
    val warmSectionDone: Boolean get() = messages.isNotEmpty() && !isLoading

    /**
     * Unread messages on both sides: the peer's [peerCount] plus the messages from others that
     * were unread when the room was opened.
     */
    fun countEveryoneUnread(peerCount: Int): Int = peerCount.coerceAtLeast(0) + unreadCountAtOpen
}
