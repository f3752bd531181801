/*
 * Drives one chat room screen. A single MutableStateFlow of BaseChatDetailUiState is filled at
 * construction from a blocking read of the local message cache. Three inputs then keep it current:
 * the cached-tail flow, merged in mergeFlowIntoMessages; the room's socket frames, parsed in
 * onWebSocketMessage; and user actions that call the repository, outbox, scheduled-message
 * repository and media helpers. messageIds shadows the ids in the list, so repeated frames, pages
 * and flow rows can be told apart from new ones. visibleLimit sets the size of the cached window
 * and is grown before subscribeToRoomMessages launches the collectors that read it. Subclasses
 * supply the access token, base URL, device id and a set of open hooks for logging and media.
 */
package ru.selnenor.chat.core.viewmodel

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.Preview
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import ru.selnenor.chat.core.api.ChatHttpException
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.media.ChatMediaKind
import ru.selnenor.chat.core.media.ChatMediaMetadata
import ru.selnenor.chat.core.media.MediaArchiver
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.media.MediaReceiptSender
import ru.selnenor.chat.core.media.MediaSizeLimits
import ru.selnenor.chat.core.media.PreparedChatMedia
import ru.selnenor.chat.core.media.RoundVideoPlayer
import ru.selnenor.chat.core.media.VideoNoteRecorder
import ru.selnenor.chat.core.media.VoicePlayer
import ru.selnenor.chat.core.media.VoiceRecorder
import ru.selnenor.chat.core.media.cleanup
import ru.selnenor.chat.core.media.computeChatMediaBlurHash
import ru.selnenor.chat.core.media.findCachedChatMedia
import ru.selnenor.chat.core.media.prepareChatMediaMetadata
import ru.selnenor.chat.core.media.resolveChatMediaKind
import ru.selnenor.chat.core.model.AddReactionResult
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.DeleteMessagesResponse
import ru.selnenor.chat.core.model.GifItem
import ru.selnenor.chat.core.model.GifPage
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.core.model.PinnedMessage
import ru.selnenor.chat.core.model.ReplyInfo
import ru.selnenor.chat.core.model.ScheduleMessageResult
import ru.selnenor.chat.core.model.UploadProgressEvent
import ru.selnenor.chat.core.model.WSChecklistItemPayload
import ru.selnenor.chat.core.model.WSMessageStatusPayload
import ru.selnenor.chat.core.model.WSPollVotePayload
import ru.selnenor.chat.core.model.WSPresencePayload
import ru.selnenor.chat.core.model.WSReactionPayload
import ru.selnenor.chat.core.model.WSReactionViewPayload
import ru.selnenor.chat.core.model.WSTypingPayload
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager
import ru.selnenor.chat.core.presence.ChatPresenceRegistry
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.repository.toAttachmentEntity
import ru.selnenor.chat.core.repository.toEntity
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository
import ru.selnenor.chat.core.scroll.ChatScrollPositionStore
import ru.selnenor.chat.core.sync.ChatOutbox
import ru.selnenor.chat.core.sync.OutboxOperation
import ru.selnenor.chat.core.util.ChatMessageUtils
import ru.selnenor.chat.core.util.applyMentionToText

/**
 * Base class for the chat detail screens.
 *
 * Handles incoming WebSocket events: new, edited and deleted messages, delivery statuses,
 * presence, typing, reactions, polls, checklists, pins, member changes and group calls.
 *
 * Shared chat-screen logic. Every dependency may be null; actions that need a missing one either
 * return early or fail through their catch path and are logged. Each catch calls ensureActive
 * first, so cancelling viewModelScope rethrows instead of being logged as an error.
 *
 * Every dependency is optional. Each method returns early or falls back when the one it needs is
 * null. Without appContext, local preferences, avatar upload and media caching are skipped.
 */
abstract class BaseChatDetailViewModel(
    internal val chatRepository: ChatRepository? = null,
    val roomId: String,
    initialChatTitle: String,
    /** Диагностический `open_id`; если пустой, ВМ генерирует 8-символьный сам. */
    initialOpenId: String = "",
    protected val scrollPositionStore: ChatScrollPositionStore? = null,
    internal val initialUserIdSync: String? = null,
    private val scheduledMessageRepository: ScheduledMessageRepository? = null,
    internal val messageWriter: MessageWriter? = null,
    internal val appContext: Context? = null,
    private val mediaArchiver: MediaArchiver? = null,
    private val voiceRecorder: VoiceRecorder? = null,
    internal val voicePlayer: VoicePlayer? = null,
    private val videoNoteRecorder: VideoNoteRecorder? = null,
    private val roundVideoPlayer: RoundVideoPlayer? = null,
    internal val chatPrefetchManager: ChatPrefetchManager? = null,
    internal val mediaDownloadManager: MediaDownloadManager? = null,
    internal val mediaReceiptSender: MediaReceiptSender? = null,
    internal val chatOutbox: ChatOutbox? = null,
    private val fetchActiveGroupCall: (suspend (String) -> ActiveGroupCallInfo?)? = null,
) : ViewModel() {

    companion object {
        /**
         * Upper bound when visibleLimit is grown to hold unread messages or a saved scroll index;
         * e.g. 480 unread plus the 30-row margin gives 510, which is cut to 500.
         */
        const val ANCHORED_WINDOW_CAP = 500
        /**
         * Starting value of visibleLimit and the default limit of subscribeToRoomMessages; passing
         * any other limit there overwrites visibleLimit before the collectors start.
         */
        const val INITIAL_VISIBLE_LIMIT = 30
        /**
         * Page size asked of getMessages when loadOlderPageInternal fetches the messages that
         * precede the oldest loaded row.
         */
        const val LOAD_MORE_PAGE = 30
        const val REANCHOR_WINDOW_MS = 15000L
        const val RECONCILE_LOG_THRESHOLD = 3
        /**
         * Most older pages navigateToSearchHit will load while trying to bring a search hit into
         * the timeline, so a hit deep in history costs at most this many requests.
         */
        const val SEARCH_LOAD_PAGE_CAP = 60
        /**
         * Row count of the blocking warm read in computeWarmInitialState; the read runs under
         * runBlocking while the ViewModel is being built, so it stays small.
         */
        const val WARM_ANCHOR_WINDOW_CAP = 60
        /**
         * Level tag passed to logBase by the voice recording, preview and playback paths.
         */
        private const val LOG_LEVEL = "iNow"
        /**
         * Player source id for the voice draft preview; messages play under their own ids, so
         * isActive with this id tells the preview apart from message playback.
         */
        private const val VOICE_DRAFT_PREVIEW_ID = "voice_draft_preview"
    }

    /**
     * Composer text saved by startEditMessage and put back by cancelEditMessage; when it is null,
     * cancelling restores an empty composer.
     */
    internal var draftStashedForEdit: String? = null

    /**
     * Last draft text known to be stored; onCleared skips its final save when the composer text
     * equals it. Volatile, so a write from another thread is seen by onCleared.
     */
    @Volatile
    internal var lastPersistedDraft: String? = null

    /**
     * Wall-clock time of the last typing frame sent; broadcastTyping sends at most one frame per
     * 2500 ms, and resets this to 0 when typing stops, so the next keystroke sends at once.
     */
    private var lastTypingEventTime = 0L

    /**
     * Finished voice recording waiting in the preview. It is set from the recorder's
     * recordingResult flow and by stopVoiceRecordingToPreview. Send and discard clear it, and
     * discard and onCleared also delete its file.
     */
    private var pendingVoiceDraft: VoiceRecorder.VoiceRecordingResult? = null

    /**
     * Prepared media for the single-attachment draft. Among other writers, it mirrors the
     * video-note recorder's preparedMedia flow. It is read by sendPreparedAttachment and
     * scheduleCurrentDraftWithAttachment.
     */
    internal var preparedAttachmentDraft: PreparedChatMedia? = null

    /**
     * When true, preserveUiEnrichment shows own messages whose merged status is read as delivered
     * instead. Set by applyReadReceiptVisibilityLocal; volatile for cross-thread reads.
     */
    @Volatile
    private var readReceiptsHiddenByPeer = false

    /**
     * The running search request; every query change, openSearch and closeSearch cancel it, so
     * only the newest query can write results.
     */
    private var searchJob: Job? = null

    /**
     * Collector started by loadMessages; a new call cancels the previous one first, so two
     * collectors never overwrite the message list in turn.
     */
    private var loadMessagesJob: Job? = null

    /**
     * Guards openChatMediaPanel so collectMediaPanelState is launched once per ViewModel, however
     * often the panel is opened.
     */
    private var sharedMediaMirrorStarted = false

    /**
     * Set once the unread divider must stop moving: on an own send, on dismiss, on a user scroll,
     * or on the first non-empty cached tail. This class only ever sets it to true.
     */
    @Volatile
    internal var unreadAnchorFrozen = false

    /**
     * True from bindVideoNotePreview until a bind error, or a cancel that leaves the recorder
     * Idle; it also mirrors the recorder's isBound flow. onReady releases the recorder if this
     * turned false while binding.
     */
    internal var videoNoteBound = false

    /**
     * Socket opened by connectWebSocket and closed and cleared by disconnectWebSocket;
     * broadcastTyping does nothing while it is null.
     */
    internal var webSocket: WebSocket? = null

    /**
     * Wall-clock start of the current reconnect, with 0 meaning connected; only the first failure
     * of a streak sets it, so the logged duration runs from the first drop.
     */
    private var wsReconnectBeganAt = 0L

    // Диагностика, накопленная до того, как логгер доступен; выписывается в [flushPendingDiagLog].
    internal val pendingDiagLog: MutableList<String> = ArrayList()

    /**
     * Must stay above _uiState: property initializers run in textual order and _uiState is built
     * from this value. It also relies on pendingDiagLog being declared earlier.
     * subscribeToRoomMessages and resolveUnreadAnchor read it again later.
     */
    private val warmInitial: WarmInitialState = computeWarmInitialState()

    /**
     * Single source of screen state. The warm read never fills myAcceptState, so the screen opens
     * as accepted until an accept-state frame says otherwise; the unread anchor and count start
     * empty and are set later by resolveUnreadAnchor.
     */
    val _uiState: MutableStateFlow<BaseChatDetailUiState> = MutableStateFlow(
        BaseChatDetailUiState(
            roomId = roomId,
            chatTitle = initialChatTitle,
            messages = warmInitial.messages,
            // Если warm-read хоть что-то дал — дальше отображаем его БЕЗ лоадера.
            isLoading = warmInitial.messages.isEmpty(),
            myAcceptState = warmInitial.myAcceptState ?: "accepted",
            firstUnreadMessageId = warmInitial.firstUnreadMessageId,
            unreadCountAtOpen = warmInitial.unreadCount,
            initialScrollIndex = warmInitial.initialScrollIndex,
            initialScrollOffset = warmInitial.initialScrollOffset,
        ),
    )

    /**
     * Open so a subclass can expose a derived flow; everything in this class writes _uiState
     * directly.
     */
    open val uiState: StateFlow<BaseChatDetailUiState> = _uiState

    // Берём переданный open_id, иначе генерируем короткий случайный.
    val openId: String = initialOpenId.takeIf { it.isNotBlank() }
        ?: UUID.randomUUID().toString().take(8)

    /**
     * elapsedRealtime at construction; elapsedMs measures the open-timing log values from it,
     * unaffected by wall-clock changes.
     */
    private val openStartedAt = SystemClock.elapsedRealtime()

    /**
     * Ids of messages known to the list, in insertion order, seeded from the warm read. The socket
     * handler uses it to tell a new message from a repeated frame, loadOlderPageInternal uses it
     * to drop duplicates, and the flow merge uses it to find new rows.
     */
    internal val messageIds: MutableSet<String> = warmInitial.messages.mapTo(LinkedHashSet()) { it.id }

    /**
     * One Gson instance parses every socket frame and serialises the outgoing typing and presence
     * frames.
     */
    private val gson = Gson()

    /**
     * Starts the group-call banner fetch and, when a repository exists, three watchers that copy
     * room data into state: the allowed reactions, discovered-chat matches and the peer read
     * state.
     */
    init {
        refreshActiveGroupCallBanner("snapshot")
        // Without a repository none of these watchers run, and the fields they feed keep their
        // initial values.
        chatRepository?.let { repository ->
            viewModelScope.launch {
                // The room's reaction whitelist as the cache holds it: stored with the room by
                // sync and again on every room update.
                repository.observeRooms().map { rooms -> rooms.find { it.id == roomId }?.allowedReactions }
                    .distinctUntilChanged()
                    .collect { allowed -> _uiState.update { it.copy(roomAllowedReactions = allowed) } }
            }
            // Each emission of the discovered-chats list that contains this room clears the
            // reactor-consent and contact-add prompts; emissions without the room leave them as
            // they are.
            viewModelScope.launch {
                repository.observeDiscoveredChats().collect { list ->
                    val match = list.find { it.roomId == roomId }
                    if (match != null) {
                        _uiState.update {
                            it.copy(
                                reactionReactorConsent = null,
                                contactAddStatus = null,
                            )
                        }
                    }
                }
            }
            // Peer read updates for this room. The counts are copied as given, and the last-read
            // marker moves only when the peer reports nothing unread.
            viewModelScope.launch {
                repository.remoteReadState.collect { update ->
                    if (update.chatId != roomId) return@collect
                    _uiState.update { state ->
                        state.copy(
                            peerUnreadMessageCount = update.peerCount,
                            totalUnreadMessageCount = state.countEveryoneUnread(update.peerCount),
                            opponentLastReadMessageId = if (update.peerCount == 0) {
                                // A peer count of 0 means the peer has read everything, so the own
                                // message with the greatest createdAt that is not failed becomes
                                // the last read one; e.g. own m1 and a later failed m2 give m1.
                                // With no own messages the id becomes null.
                                state.messages
                                    .filter { msg ->
                                        msg.senderId == state.currentUserId && !sendFailed(msg.id)
                                    }
                                    .maxByOrNull { it.createdAt }?.id
                            } else {
                                // While the peer still has unread messages, the last-read id stays
                                // where earlier updates left it.
                                state.opponentLastReadMessageId
                            },
                            remoteReadLastMessageId = update.lastMessageId,
                        )
                    }
                }
            }
        }
    }

    internal val sendSerializationMutex = Mutex()

    /**
     * The controller is built on first access and is null when there is no repository. A
     * sharedMediaTabsOverride assigned before that first access supplies it instead.
     */
    private val sharedMediaTabs: SharedMediaTabsController? by lazy {
        // The override, if set before first access, wins even when a repository exists; logBase is
        // passed in so the controller's events land in this screen's log.
        sharedMediaTabsOverride?.invoke() ?: chatRepository?.let { repository ->
            SharedMediaTabsController(repository, viewModelScope) { level: String, event: String ->
                logBase(level, event)
            }
        }
    }

    /**
     * Message ids with a preview or document download running. Both openDocument and
     * ensureInlineMediaPreviewInternal claim an id here, and add() returning false stops a second
     * download for the same message.
     */
    internal val inlineImagePreviewLoads: MutableSet<String> = LinkedHashSet()

    /**
     * Ids with a voice download running. ensureVoiceDurableCopy adds the id, and
     * loadVoiceDurableCopy removes it in finally, so a failed download does not block a later tap.
     */
    internal val voiceDurableCopyLoads: MutableSet<String> = LinkedHashSet()

    internal val localArchiveProbed = HashSet<String>()

    init {
        // Dispatched rather than immediate, so the flush runs once the subclass's constructor has
        // set up its logger.
        viewModelScope.launch(Dispatchers.Main) {
            flushPendingDiagLog()
        }
    }

    /**
     * Set by onScreenVisibilityChanged. Incoming messages from others mark the room read only
     * while it is true, both from socket frames and from flow merges.
     */
    @Volatile
    private var screenVisible = false

    /**
     * For each typing user, the wall-clock time after which pruneExpiredTypingUsers removes them:
     * 4000 ms after their last typing frame.
     */
    private val typingUsersClear: MutableMap<String, Long> = LinkedHashMap()

    /**
     * Keeps messageIds in step with the list, and freezes the unread anchor once the cached tail
     * shows any rows.
     */
    init {
        viewModelScope.launch {
            // Each state emission adds its message ids, but this collector never removes any, so
            // deletions and clears must also remove ids from messageIds explicitly.
            _uiState.collect { state ->
                state.messages.mapTo(messageIds) { it.id }
            }
        }
        chatRepository?.let { repository ->
            viewModelScope.launch {
                // Reads the cache off the main thread. conflate drops emissions the collector has
                // not reached, since only whether a tail is non-empty matters here.
                repository.observeCachedTail(
                    roomId,
                    ru.selnenor.chat.core.repository.MessageRepository.TAIL_CAP_MESSAGES,
                )
                    .flowOn(Dispatchers.IO)
                    .conflate()
                    .collect { cached ->
                        if (cached.isEmpty()) return@collect
                        // The flag is set directly rather than through freezeUnreadAnchor, so no
                        // unread_anchor_frozen log line is written for this case.
                        unreadAnchorFrozen = true
                    }
            }
        }
    }

    /**
     * Client ids whose incoming-upload overlay was removed. Later progress events for them are
     * ignored, so a late frame cannot bring the overlay back. Entries are never removed here.
     */
    private val dismissedUploadClientIds: MutableSet<String> = LinkedHashSet()

    /**
     * Attachments staged in the composer, keyed by local id, each with its background preview,
     * file and blur-hash jobs; insertion order is kept and becomes the send order.
     */
    private val composerPrepared = LinkedHashMap<String, ComposerEntry>()

    /**
     * Playback position of the voice player, copied from its state flow in init and exposed
     * read-only below.
     */
    internal val _voicePlayerPositionMs = MutableStateFlow(0L)

    val voicePlayerPositionMs: StateFlow<Long> = _voicePlayerPositionMs.asStateFlow()

    /**
     * Playback position of the round-video player, copied from its state flow in init.
     */
    internal val _roundVideoPositionMs = MutableStateFlow(0L)

    val roundVideoPositionMs: StateFlow<Long> = _roundVideoPositionMs.asStateFlow()

    init {
        // With a voice recorder, its result flow feeds the pending draft and its state flow drives
        // the composer's recording fields.
        voiceRecorder?.let { recorder ->
            viewModelScope.launch {
                // The newest recording result replaces any earlier pending draft without deleting
                // the older file.
                recorder.recordingResult.collect { pendingVoiceDraft = it }
            }
            viewModelScope.launch {
                // The recorder's state drives the composer: recording (also while it finishes at
                // the length cap, until it is stopped), locked, and the running time.
                recorder.state.collect { rec ->
                    val running = rec as? VoiceRecorder.State.Recording
                    val finishing = rec is VoiceRecorder.State.Finishing
                    // E.g. Recording(locked, 12000 ms) followed by Finishing keeps locked=true and
                    // 12000 ms; any other state sets isRecording false, the lock false and the
                    // duration 0.
                    _uiState.update {
                        it.copy(
                            isRecording = running != null || finishing,
                            isRecordingLocked = running?.isLocked ?: (finishing && it.isRecordingLocked),
                            recordingDurationMs = running?.durationMs ?: if (finishing) it.recordingDurationMs else 0L,
                        )
                    }
                }
            }
        }
    }

    init {
        // Only the position is copied; play and pause state stay inside the player.
        voicePlayer?.let { player ->
            viewModelScope.launch {
                player.state.collect { _voicePlayerPositionMs.value = it.positionMs }
            }
        }
    }

    init {
        videoNoteRecorder?.let { recorder ->
            viewModelScope.launch {
                recorder.isBound.collect { videoNoteBound = it }
            }
            viewModelScope.launch {
                // The recorder's prepared media replaces the attachment draft, including with
                // null.
                recorder.preparedMedia.collect { preparedAttachmentDraft = it }
            }
            // The overlay's timer follows the recording; a finished note leaves recording mode and is sent.
            viewModelScope.launch {
                recorder.state.collect { state ->
                    when (state) {
                        is VideoNoteRecorder.State.Recording ->
                            _uiState.value = _uiState.value.copy(videoNoteDurationMs = state.durationMs)
                        is VideoNoteRecorder.State.Finished -> {
                            // The overlay leaves recording mode before sending, so the UI resets
                            // even when sendVideoNote returns early for want of a context.
                            _uiState.value = _uiState.value.copy(isRecordingVideoNote = false, videoNoteDurationMs = 0L)
                            sendVideoNote(state.result)
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    init {
        // Only the position is copied from the round player's state.
        roundVideoPlayer?.let { player ->
            viewModelScope.launch {
                player.state.collect { _roundVideoPositionMs.value = it.positionMs }
            }
        }
    }

    /**
     * How many newest cached messages the room flow reads. collectRoomMessages re-queries the
     * cache whenever this changes; each loaded older page adds 30, and unread or saved-scroll
     * anchoring raise it up to 500.
     */
    internal val visibleLimit: MutableStateFlow<Int> = MutableStateFlow(INITIAL_VISIBLE_LIMIT)

    /**
     * Warm-start: синхронно читает снапшот локальной БД прямо в конструкторе, чтобы
     * первый кадр сразу показал сообщения. При ошибке или отсутствии данных
     * возвращает пустое состояние. Итог чтения пишется в лог и в [pendingDiagLog].
     */
    private fun computeWarmInitialState(): WarmInitialState {
        // Returned when there is no repository, no room id, or the read fails: no messages, zero
        // counts, scroll index and offset 0.
        val empty = WarmInitialState(emptyList(), null, 0, 0, 0)
        // No repository or no room id: the read is skipped and the screen starts with the loader
        // shown.
        val repository = chatRepository ?: return empty
        if (roomId.isEmpty()) return empty
        val warmReadStartedAt = SystemClock.elapsedRealtime()
        // `daoReturnedAt >= 0` = DAO вернул снапшот; `< 0` = чтение не завершилось.
        var daoReturnedAt = -1L
        // Stays -1 when the DAO call never returns, so the log can tell an empty cache (0) from a
        // failed read.
        var rawDaoCount = -1
        // Any exception in the read becomes the empty state. runBlocking makes the constructor
        // wait for the cache, so the first frame can show rows.
        val result = runCatching {
            runBlocking {
                // The read mark as it stands before this open marks the room read.
                val lastReadAtOpen = repository.getCachedRoom(roomId)?.myLastReadMessageId
                // At most WARM_ANCHOR_WINDOW_CAP rows are read here; the full window comes later
                // from collectRoomMessages.
                val cached = repository.observeCachedMessagesNow(roomId, WARM_ANCHOR_WINDOW_CAP)
                daoReturnedAt = SystemClock.elapsedRealtime()
                rawDaoCount = cached.size
                // An empty cache still carries lastReadAtOpen, so resolveUnreadAnchor can place
                // the divider once rows arrive from elsewhere.
                if (cached.isEmpty()) {
                    empty.copy(lastReadAtOpen = lastReadAtOpen)
                } else {
                    // The list is shown newest first, so row 0 is the newest message: the chat
                    // opens there, or where the user left it (ChatScrollPositionStore). The unread
                    // marker is resolved after this read (resolveUnreadAnchor).
                    val saved = scrollPositionStore?.load(roomId)
                    // No unread data yet; the saved scroll pair defaults to index 0 and offset 0,
                    // the newest row, when the store has nothing for this room.
                    WarmInitialState(cached, null, 0, saved?.first ?: 0, saved?.second ?: 0, lastReadAtOpen = lastReadAtOpen)
                }
            }
        }
        val state = result.getOrNull() ?: empty
        val elapsedWarmMs = SystemClock.elapsedRealtime() - warmReadStartedAt
        // E.g. start 1000 and DAO return 1040 give 40 ms; -1 when the DAO never returned.
        val daoReadMs = if (daoReturnedAt > 0L) daoReturnedAt - warmReadStartedAt else -1L
        // Only the first 8 characters of the room id go into the log line.
        val objectiveMsg = "event=warm_read room_id=${roomId.take(8)} messages=${state.messages.size} " +
            "raw_dao_count=${rawDaoCount} dao_read_ms=${daoReadMs} total_ms=${elapsedWarmMs} " +
            "timed_out=${daoReturnedAt < 0L}"
        Log.i("BaseChatDetailVM", objectiveMsg)
        // Written to Logcat now, and queued again for logBase, which flushPendingDiagLog sends
        // once the subclass logger exists.
        pendingDiagLog.add(objectiveMsg)
        return state
    }

    /** Выписывает накопленные в [pendingDiagLog] сообщения через [logBase] и очищает список. */
    protected fun flushPendingDiagLog() {
        if (pendingDiagLog.isEmpty()) return
        // Snapshot and clear before logging, so a logBase override that queues new lines does not
        // disturb this iteration; those lines wait for the next flush.
        val toFlush = pendingDiagLog.toList()
        pendingDiagLog.clear()
        toFlush.forEach { msg -> logBase("i", msg) }
    }

    internal fun elapsedMs(): Long = SystemClock.elapsedRealtime() - openStartedAt

    /**
     * Default sink prints to Logcat with the level in brackets; subclasses override it to route
     * the events elsewhere.
     */
    internal open fun logBase(level: String, message: String) {
        Log.i("BaseChatDetailVM", "[$level] $message")
    }

    /**
     * Saved per room; computeWarmInitialState reads it back on the next open as the initial scroll
     * index and offset.
     */
    fun persistScrollPosition(index: Int, offset: Int) {
        scrollPositionStore?.save(roomId, index, offset)
    }

    /**
     * Default device id is empty; subclasses override it to identify the device when the socket
     * opens.
     */
    protected open suspend fun getDeviceId(): String = ""

    /**
     * Opens the room socket in viewModelScope after fetching the device id; the open and failure
     * callbacks time reconnects, and the result is stored in webSocket.
     */
    protected fun connectWebSocket(scope: CoroutineScope = viewModelScope) {
        viewModelScope.launch {
            webSocket = chatRepository?.openChatWebSocket(
                roomId = roomId,
                deviceId = getDeviceId(),
                onOpen = ::onWebSocketOpen,
                onFailure = ::onWebSocketFailure,
            )
        }
    }

    protected open fun onWebSocketOpen() {
        // E.g. a failure at 10 000 ms and an open at 12 500 ms log duration_ms=2500 and clear the
        // start, so the next drop starts a new measure.
        val reconnectMs = if (wsReconnectBeganAt != 0L) {
            System.currentTimeMillis() - wsReconnectBeganAt
        } else {
            -1L
        }
        if (reconnectMs >= 0L) {
            logBase(
                "iNow",
                "event=chat_ws_reconnect_complete open_id=$openId room_id=${_uiState.value.roomId} duration_ms=$reconnectMs",
            )
            wsReconnectBeganAt = 0L
        }
        logBase(
            "iNow",
            "event=chat_ws_connected open_id=$openId room_id=${_uiState.value.roomId} elapsed_ms=${elapsedMs()}",
        )
    }

    protected open fun onWebSocketFailure(t: Throwable) {
        // Only the first failure of a streak sets the start time and logs the reconnect begin;
        // every failure logs its type and message.
        if (wsReconnectBeganAt == 0L) {
            wsReconnectBeganAt = System.currentTimeMillis()
            logBase(
                "iNow",
                "event=chat_ws_reconnect_begin open_id=$openId room_id=${_uiState.value.roomId}",
            )
        }
        logBase(
            "e",
            "event=chat_ws_failure open_id=$openId type=${t.javaClass.simpleName} message=${t.message}",
        )
    }

    fun refreshActiveGroupCallBanner(source: String) {
        // Without a resolver there is no banner to refresh
        val resolver = fetchActiveGroupCall ?: return
        // Runs in viewModelScope, so the fetch is cancelled when the ViewModel is cleared. Dispatched
        // rather than immediate: called from init, a fetch that returns at once would log before the
        // subclass's constructor has set up its logger.
        viewModelScope.launch(Dispatchers.Main) {
            loadActiveGroupCallBanner(
                source = source,
                fetchActiveGroupCall = resolver
            )
        }
    }

    protected fun disconnectWebSocket() {
        // Unregisters from presence tracking before closing with the normal-closure code 1000,
        // then drops the reference so typing frames stop.
        webSocket?.let {
            ChatPresenceRegistry.unregisterSocket(it)
            it.close(1000, "ViewModel cleared")
        }
        webSocket = null
    }

    /**
     * Sends a presence_state frame with the active flag; a send exception is only logged.
     */
    private fun sendPresenceState(ws: WebSocket, active: Boolean) {
        try {
            val payload = mapOf("type" to "presence_state", "payload" to mapOf("active" to active))
            ws.send(gson.toJson(payload))
        } catch (e: Exception) {
            Log.w("BaseChatDetailVM", "sendPresenceState failed: ${e.message}")
        }
    }

    /**
     * Wraps the dispatcher so an exception from one frame is printed, and the socket collector in
     * watchRoomMessages goes on to the next frame.
     */
    private suspend fun handleWebSocketMessage(text: String) {
        try {
            onWebSocketMessage(text)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // WebSocket message handling
    protected open suspend fun onWebSocketMessage(json: String) {
        // Parses a frame shaped {type, payload}; frames without a type or payload are dropped.
        // Each branch compares the payload's room id with the state's before changing anything,
        // and any parse error falls to the outer catch and is logged.
        try {
            val root = gson.fromJson(json, JsonObject::class.java) ?: return
            val type = root.get("type")?.asString ?: return

            logBase("i", "event=chat_ws_raw type=$type")

            // Frames without a payload are logged by type only and ignored.
            if (!root.has("payload")) return

            val payload = root.get("payload")
            // Read once, so every branch compares against the room id as it was when this frame
            // arrived.
            val currentRoomId = _uiState.value.roomId

            when (type) {
                "message" -> {
                    val wsMessage = gson.fromJson(payload, Message::class.java) ?: return

                    // A payload that is not a message object, or belongs to another room, stops
                    // here.
                    if (wsMessage.roomId != currentRoomId) return

                    // If the frame carries a client_id, reconcile it with the local pending
                    // attachments and the incoming-upload overlays.
                    val echoClientId = wsMessage.clientId?.takeIf { it.isNotBlank() }
                    if (echoClientId != null) {
                        // Own uploads are tracked under the local id pending-<clientId>; e.g.
                        // client id abc gives pending-abc.
                        val pendingId = "pending-${echoClientId}"

                        // Our own upload is still running: skip this frame and let the send
                        // path reconcile the message.
                        if (_uiState.value.pendingAttachments.any { it.localId == pendingId }) {
                            val progress = _uiState.value.mediaUploadProgress[pendingId]
                            // A missing progress entry, or any value below 100, means the upload
                            // is still running, so this frame is skipped entirely.
                            if (progress == null || progress < 100) {
                                logBase("i", "event=chat_ws_own_stream_frame_skipped client_id=${echoClientId.take(8)} pct=${progress ?: -1}")
                                return
                            }
                        }

                        // The server has the message: mark a running incoming-upload overlay as
                        // backed by a real message, or drop a stale overlay.
                        val existingInc = _uiState.value.incomingUploads[echoClientId]
                        // An overlay is promoted only while in progress and not yet promoted; any
                        // other existing overlay is removed, which also adds its client id to the
                        // dismissed set.
                        if (existingInc != null && existingInc.status == "in_progress" && !existingInc.hasRealMessage) {
                            val promoted = existingInc.copy(hasRealMessage = true)
                            val updatedInc = _uiState.value.incomingUploads + (echoClientId to promoted)
                            _uiState.value = _uiState.value.copy(incomingUploads = updatedInc)
                            logBase("i", "event=incoming_upload_overlay_promoted client_id=${echoClientId.take(8)} pct=${existingInc.percent}")
                        } else if (existingInc != null) {
                            removeIncomingUpload(echoClientId)
                        }

                        // The upload has finished: drop the pending attachment and its progress
                        // entry so the message isn't shown twice.
                        if (_uiState.value.pendingAttachments.any { it.localId == pendingId }) {
                            val updatedAtts = _uiState.value.pendingAttachments.filter { it.localId != pendingId }
                            _uiState.value = _uiState.value.copy(pendingAttachments = updatedAtts)
                            clearUploadProgress(pendingId)
                            logBase("i", "event=chat_ws_dropped_pending_attachment client_id=${echoClientId.take(8)} server_id=${wsMessage.id.take(8)}")
                        }
                    }

                    // A frame whose id is already known updates its row in place, while an unknown
                    // id is appended; the id is recorded before the list changes.
                    val isNewMessage = !messageIds.contains(wsMessage.id)
                    if (isNewMessage) {
                        messageIds.add(wsMessage.id)
                    }

                    // Fill in a missing reply sender name or content from the quoted message
                    // if it is already in the list.
                    val incomingMessage = if (wsMessage.replyTo != null &&
                        (wsMessage.replyTo.senderName == null || wsMessage.replyTo.content.isEmpty())) {
                        // Each missing field is filled on its own: a reply with a name but no
                        // content gets only the quoted message's content, and nothing is filled if
                        // the quoted message is not loaded.
                        val ref = wsMessage.replyTo
                        val original = _uiState.value.messages.firstOrNull { it.id == ref.messageId }
                        if (original != null) {
                            wsMessage.copy(
                                replyTo = ref.copy(
                                    senderName = ref.senderName ?: original.senderName,
                                    content = ref.content.ifEmpty { original.content },
                                ),
                            )
                        } else wsMessage
                    } else wsMessage

                    // A repeated frame without reply_to keeps the reply info already in the list.
                    val mergedMessage = if (!isNewMessage && incomingMessage.replyTo == null) {
                        val existing = _uiState.value.messages.firstOrNull { it.id == incomingMessage.id }
                        if (existing?.replyTo != null) {
                            incomingMessage.copy(replyTo = existing.replyTo)
                        } else incomingMessage
                    } else incomingMessage

                    // The echo of our own new message replaces the optimistic "sending" copy
                    // with the same content.
                    val currentUserId = _uiState.value.currentUserId
                    // Only a new own message is matched. Its match is an own sending row with the
                    // same content and a different id; with two identical pending texts, the first
                    // one is replaced.
                    val ownMatchingPending = if (
                        !currentUserId.isNullOrBlank() &&
                        mergedMessage.senderId == currentUserId &&
                        isNewMessage
                    ) {
                        _uiState.value.messages.firstOrNull { pending ->
                            pending.status == "sending" &&
                                pending.senderId == currentUserId &&
                                pending.content == mergedMessage.content &&
                                pending.id != mergedMessage.id
                        }
                    } else null

                    val droppedPendingId = ownMatchingPending?.id
                    droppedPendingId?.let {
                        messageIds.remove(it)
                        logBase("i", "event=chat_ws_dropped_pending pending_id=${it.take(8)} server_id=${mergedMessage.id.take(8)}")
                    }

                    // New messages go to the end of the list after the optimistic copy is removed;
                    // repeats replace their row in place and keep its position.
                    val updatedMessages = if (isNewMessage) {
                        val withoutPending = if (droppedPendingId != null) {
                            _uiState.value.messages.filter { it.id != droppedPendingId }
                        } else {
                            _uiState.value.messages
                        }
                        withoutPending + mergedMessage
                    } else {
                        _uiState.value.messages.map {
                            if (it.id == mergedMessage.id) mergedMessage else it
                        }
                    }

                    val finalMessages = if (isNewMessage && mergedMessage.replyTo != null) {
                        // We intentionally increment the parent's reply count by 1 on the
                        // inbound frame to give immediate optimistic feedback.
                        val parentId = mergedMessage.replyTo!!.messageId
                        updatedMessages.map { m ->
                            if (m.id == parentId) m.copy(replyCount = m.replyCount + 1) else m
                        }
                    } else updatedMessages

                    // Written as one state change, so the UI never sees both the optimistic row
                    // and the echo.
                    _uiState.value = _uiState.value.copy(messages = finalMessages)
                    logBase("i", "event=chat_ws_message_received room_id=$currentRoomId message_id=${wsMessage.id} is_new=$isNewMessage")

                    if (mergedMessage.mediaType == "voice") {
                        val msgId = mergedMessage.id.take(8)
                        val clientId = mergedMessage.clientId?.take(8) ?: "null"
                        val durMs = mergedMessage.voiceDurationMs ?: -1
                        val hasWaveform = !mergedMessage.voiceWaveform.isNullOrEmpty()
                        logBase("iNow", "event=chat_ws_voice_msg_arrived msg_id=$msgId client_id=$clientId is_new=$isNewMessage duration_ms=$durMs has_waveform=$hasWaveform")
                    }

                    // Logged for new album members only, so edits and status updates don't
                    // produce spam.
                    if (isNewMessage && !mergedMessage.mediaGroupId.isNullOrBlank()) {
                        logBase("i", "event=album_member_received room_id=$currentRoomId group_id=${mergedMessage.mediaGroupId} message_id=${mergedMessage.id}")
                    }

                    // Subclass hook for media handling, called for new messages and repeats alike.
                    onWsMessageMedia(mergedMessage, isNewMessage)

                    // Only new messages from others mark the room read, and only while the screen
                    // is visible; own echoes and repeats do neither. Auto-translate uses the same
                    // filter plus non-blank content.
                    if (mergedMessage.senderId != _uiState.value.currentUserId && isNewMessage) {
                        if (screenVisible) {
                            markRoomAsReadAsync("ws", mergedMessage.id)
                        }
                        // Auto-translate new incoming messages — matches the "Переводить всё" toggle.
                        if (_uiState.value.translateAllActive && mergedMessage.content.isNotBlank()) {
                            translateMessage(mergedMessage, "ru")
                        }
                    }

                    // An edit date means the frame carries an edit, which is passed to the chat
                    // list through the event bus along with the new content.
                    viewModelScope.launch {
                        if (mergedMessage.editDate != null) {
                            roomListEventBus.messageEdited.emit(MessageEditInfo(messageId = mergedMessage.id, roomId = currentRoomId, editedAt = mergedMessage.editDate, newContent = mergedMessage.content, mediaType = mergedMessage.mediaType))
                        }
                    }
                }
                "messages_deleted" -> {
                    // The payload must parse and belong to this room; any other frame is ignored.
                    val deleteResponse = gson.fromJson(payload, DeleteMessagesResponse::class.java) ?: return
                    if (deleteResponse.roomId != currentRoomId) {
                        return
                    }

                    logBase("i", "event=chat_ws_messages_deleted count=${deleteResponse.messageIds.size} delete_for_all=${deleteResponse.deleteForAll} ids=${deleteResponse.messageIds.joinToString(",") { it.take(8) }}")

                    // Mark the deleted messages in memory so the list updates immediately.
                    val deletedSet = deleteResponse.messageIds.toSet()
                    val currentMessages = _uiState.value.messages
                    // Drop the incoming-upload overlays of the deleted messages before patching.
                    currentMessages
                        .filter { it.id in deletedSet }
                        .forEach { msg ->
                            msg.clientId?.takeIf { it.isNotBlank() }?.let { removeIncomingUpload(it) }
                        }
                    // A soft delete: rows stay in the list with isDeleted=true. Rows already
                    // marked are not counted, so a repeated frame changes nothing and logs the
                    // skip.
                    var patchedCount = 0
                    val patched = currentMessages.map { msg ->
                        if (msg.id in deletedSet && !msg.isDeleted) {
                            patchedCount++
                            msg.copy(isDeleted = true)
                        } else msg
                    }
                    if (patchedCount > 0) {
                        _uiState.value = _uiState.value.copy(messages = patched)
                        logBase("iNow", "event=ws_delete_inmemory_patched count=$patchedCount delete_for_all=${deleteResponse.deleteForAll}")
                    } else {
                        logBase("iNow", "event=ws_delete_inmemory_skip reason=no_match_or_already_deleted current_size=${currentMessages.size} target_ids=${deletedSet.size}")
                    }

                    viewModelScope.launch {
                        // Ids are compared as strings and only the greatest one is reported to the
                        // chat list; an empty id list reports nothing.
                        val lastDeletedId = deleteResponse.messageIds.maxByOrNull { it } ?: return@launch
                        roomListEventBus.messageDeleted.emit(MessageDeletedInfo(messageId = lastDeletedId, roomId = currentRoomId, newLastMessagePreview = "Сообщение удалено"))
                    }
                }
                "message_status" -> {
                    val statusPayload = gson.fromJson(payload, WSMessageStatusPayload::class.java) ?: return
                    logBase("iNow", "event=chat_ws_message_status_received room_id=${statusPayload.roomId.take(8)} current_room=${currentRoomId.take(8)} status=${statusPayload.status} ids_count=${statusPayload.messageIds.size} ids=${statusPayload.messageIds.take(3).joinToString(",") { it.take(8) }}")
                    // A frame for another room, or one with no ids, is logged and dropped without
                    // reaching the chat list.
                    if (statusPayload.roomId != currentRoomId || statusPayload.messageIds.isEmpty()) {
                        logBase("iNow", "event=ws_status_room_mismatch payload_room=${statusPayload.roomId.take(8)} current_room=${currentRoomId.take(8)} ids_empty=${statusPayload.messageIds.isEmpty()}")
                        return
                    }

                    // Raise the status of every listed message in memory; a status is never
                    // lowered.
                    val targetIds = statusPayload.messageIds.toSet()
                    // A row changes only when the incoming rank is strictly higher than its own,
                    // so a late or repeated frame never lowers a status.
                    val incomingRank = ChatMessageUtils.messageStatusRank(statusPayload.status)
                    var patchedCount = 0
                    var sameOrLowerCount = 0
                    _uiState.update { state ->
                        val patchedMessages = state.messages.map { msg ->
                            if (msg.id in targetIds) {
                                if (incomingRank > ChatMessageUtils.messageStatusRank(msg.status)) {
                                    patchedCount++
                                    msg.copy(status = statusPayload.status)
                                } else {
                                    sameOrLowerCount++
                                    msg
                                }
                            } else msg
                        }
                        if (patchedCount > 0) state.copy(messages = patchedMessages) else state
                    }
                    if (patchedCount > 0) {
                        logBase("iNow", "event=ws_status_inmemory_patched count=$patchedCount status=${statusPayload.status}")
                    } else {
                        // missing counts target ids that are not in the list at all, to tell
                        // unknown messages from ones already at that status.
                        val currentMessages = _uiState.value.messages
                        val missingFromList = targetIds.count { mid -> currentMessages.none { it.id == mid } }
                        logBase("iNow", "event=ws_status_inmemory_skip reason=no_match_or_already_set current_size=${currentMessages.size} target_ids=${targetIds.size} missing=$missingFromList same_or_lower=$sameOrLowerCount status=${statusPayload.status}")
                    }

                    // The chat list gets every status frame for this room, even when nothing in
                    // memory changed.
                    viewModelScope.launch {
                        roomListEventBus.messageStatusChanged.emit(MessageStatusInfo(
                            messageIds = statusPayload.messageIds,
                            roomId = statusPayload.roomId,
                            status = statusPayload.status,
                        ))
                    }
                }
                "typing" -> {
                    val typingPayload = gson.fromJson(payload, WSTypingPayload::class.java) ?: return

                    if (typingPayload.roomId != currentRoomId) return

                    // A missing user name becomes an empty string; setTypingUser ignores the
                    // current user and empty ids.
                    setTypingUser(typingPayload.userId, typingPayload.userName.orEmpty(), typingPayload.isTyping)
                }
                "presence" -> {
                    val presencePayload = gson.fromJson(payload, WSPresencePayload::class.java) ?: return
                    if (presencePayload.roomId != currentRoomId) return
                    // Presence frames are applied with source ws, which shows in the presence log
                    // lines.
                    applyPresenceUpdate(presencePayload.userId, presencePayload.isOnline, "ws")
                }
                "reaction" -> {
                    val reactionPayload = gson.fromJson(payload, WSReactionPayload::class.java) ?: return
                    if (reactionPayload.roomId != currentRoomId) return
                    logBase("i", "event=chat_ws_reaction_received message_id=${reactionPayload.messageId} action=${reactionPayload.action} emoji=${reactionPayload.emoji}")
                    // Applied in a separate coroutine, so handling of this frame returns without
                    // waiting for the reaction update.
                    viewModelScope.launch { applyReactionUpdate(reactionPayload) }
                }
                "poll_vote" -> {
                    val voteState = gson.fromJson(payload, WSPollVotePayload::class.java) ?: return
                    if (voteState.roomId != currentRoomId) return
                    logBase("i", "event=chat_ws_poll_vote_received poll_id=${voteState.pollId.take(8)} total=${voteState.totalVoterCount}")
                    // The vote state is applied in its own coroutine; only the poll id prefix and
                    // the total voter count are logged.
                    viewModelScope.launch { applyPollVoteUpdate(voteState) }
                }
                "reaction_view" -> {
                    val reactionViewPayload = gson.fromJson(payload, WSReactionViewPayload::class.java) ?: return
                    if (reactionViewPayload.roomId != currentRoomId) return
                    viewModelScope.launch { applyReactionViewUpdate(reactionViewPayload) }
                }
                "message_pinned" -> {
                    // asJsonObject throws on a payload that is not an object, which the outer
                    // catch logs as a parse error.
                    val pinnedPayload = payload.asJsonObject
                    val pinnedRoomId = pinnedPayload.get("room_id")?.asString ?: return
                    if (pinnedRoomId != currentRoomId) return

                    val msgId = pinnedPayload.get("message_id")?.asString ?: return
                    // Only the room and message ids are required; a missing pinner or pin time
                    // becomes an empty string.
                    val pinnedBy = pinnedPayload.get("pinned_by")?.asString ?: ""
                    val pinnedByName = pinnedPayload.get("pinned_by_name")?.asString
                    val pinnedAt = pinnedPayload.get("pinned_at")?.asString ?: ""

                    val msg = _uiState.value.messages.find { it.id == msgId }
                    // The preview is the first 140 characters of the message when it is loaded;
                    // otherwise it and the media type are null.
                    val newPinned = PinnedMessage(
                        messageId = msgId,
                        roomId = pinnedRoomId,
                        pinnedBy = pinnedBy,
                        pinnedByName = pinnedByName,
                        pinnedAt = pinnedAt,
                        preview = msg?.content?.take(140),
                        mediaType = msg?.mediaType,
                    )
                    // The new pin goes first and any older entry for the same message is removed,
                    // so a repeated frame moves it to the top without a duplicate.
                    val updated = listOf(newPinned) + _uiState.value.pinnedMessages.filter { it.messageId != msgId }
                    _uiState.value = _uiState.value.copy(pinnedMessages = updated)
                    logBase("i", "event=chat_ws_message_pinned message_id=${msgId.take(8)}")
                }
                "message_unpinned" -> {
                    val unpinnedPayload = payload.asJsonObject
                    val unpinnedRoomId = unpinnedPayload.get("room_id")?.asString ?: return
                    if (unpinnedRoomId != currentRoomId) return

                    val msgId = unpinnedPayload.get("message_id")?.asString ?: return
                    // Unpinning a message that is not pinned still writes the same list back.
                    val updated = _uiState.value.pinnedMessages.filter { it.messageId != msgId }
                    _uiState.value = _uiState.value.copy(pinnedMessages = updated)
                    logBase("i", "event=chat_ws_message_unpinned message_id=${msgId.take(8)}")
                }
                "room_visibility_changed" -> {
                    // Visibility of the room changed: reload the members.
                    val visibilityRoomId = payload.asJsonObject.get("room_id")?.asString
                    // A missing room id is null and fails the comparison, so the frame is ignored.
                    if (visibilityRoomId != currentRoomId) return
                    logBase("i", "event=chat_ws_room_visibility_changed room_id=$visibilityRoomId")
                    loadMembers()
                }
                "member_role_changed" -> {
                    val roleChangePayload = payload.asJsonObject
                    val roleChangeRoomId = roleChangePayload.get("room_id")?.asString ?: return
                    if (roleChangeRoomId != currentRoomId) return
                    val userId = roleChangePayload.get("user_id")?.asString ?: return
                    val newRole = roleChangePayload.get("role")?.asString ?: return

                    logBase("i", "event=chat_ws_member_role_changed user_id=${userId.take(8)} role=$newRole")
                    // Only the matching member's role changes; a user who is not in the list
                    // changes nothing.
                    val updatedMembers = _uiState.value.members.map { member ->
                        if (member.userId == userId) {
                            member.copy(role = newRole)
                        } else {
                            member
                        }
                    }
                    _uiState.value = _uiState.value.copy(members = updatedMembers)
                }
                "room_accept_state_changed" -> {
                    val acceptPayload = payload.asJsonObject
                    if (acceptPayload.get("room_id")?.asString != currentRoomId) return
                    val userId = acceptPayload.get("user_id")?.asString ?: return
                    val acceptState = acceptPayload.get("accept_state")?.asString ?: return

                    logBase("i", "event=chat_ws_accept_state_changed user_id=${userId.take(8)} state=$acceptState")
                    val updatedMembers = _uiState.value.members.map { member ->
                        if (member.userId == userId) {
                            member.copy(acceptState = acceptState)
                        } else {
                            member
                        }
                    }
                    // Our own accept state follows the event when it is about the current user.
                    val myAcceptState = if (userId == _uiState.value.currentUserId) acceptState else _uiState.value.myAcceptState
                    _uiState.value = _uiState.value.copy(members = updatedMembers, myAcceptState = myAcceptState)
                }
                "upload_progress" -> {
                    val progressEvent = gson.fromJson(payload, UploadProgressEvent::class.java) ?: return
                    if (progressEvent.roomId != currentRoomId) return
                    // Our own upload progress is tracked locally; ignore its echo.
                    if (progressEvent.senderId == _uiState.value.currentUserId) return
                    // Only progress from other senders in this room reaches the overlay logic.
                    applyIncomingUploadProgress(progressEvent)
                }
                "message_edited" -> {
                    val editedMessage = gson.fromJson(payload, Message::class.java) ?: return
                    if (editedMessage.roomId != currentRoomId) {
                        return
                    }

                    logBase("i", "event=chat_ws_message_edited message_id=${editedMessage.id} content_length=${editedMessage.content.length}")

                    viewModelScope.launch {
                        // Runs in a coroutine and reads the list then, so it sees any rows added
                        // after the frame arrived; edits for messages not in the list are ignored.
                        val existingMessage = _uiState.value.messages.find { it.id == editedMessage.id }
                        if (existingMessage != null) {
                            // The edited frame keeps the local sender name, and keeps the local
                            // reply when it carries none of its own.
                            val mergedMessage = editedMessage.copy(
                                senderName = existingMessage.senderName,
                                replyTo = editedMessage.replyTo ?: existingMessage.replyTo,
                            )
                            val updated = _uiState.value.messages.map { msg ->
                                if (msg.id == editedMessage.id) mergedMessage else msg
                            }
                            _uiState.value = _uiState.value.copy(messages = updated)
                        }
                    }
                }
                "room_cleared" -> {
                    val clearedRoomId = payload.asJsonObject.get("room_id")?.asString
                    if (clearedRoomId != currentRoomId) return
                    logBase("i", "event=chat_ws_room_cleared type=$type room_id=$clearedRoomId")
                    // Clearing messageIds makes every row count as new again. hasMore=false stops
                    // older-page loads, and loadMessages then reloads the list from the message
                    // writer.
                    messageIds.clear()
                    _uiState.value = _uiState.value.copy(hasMore = false)
                    viewModelScope.launch { loadMessages() }
                }
                "room_cleared_for_me" -> {
                    val clearedRoomId = payload.asJsonObject.get("room_id")?.asString
                    if (clearedRoomId != currentRoomId) return
                    logBase("i", "event=chat_ws_room_cleared type=$type room_id=$clearedRoomId")
                    // Handled exactly like room_cleared.
                    messageIds.clear()
                    _uiState.value = _uiState.value.copy(hasMore = false)
                    viewModelScope.launch { loadMessages() }
                }
                "checklist_item" -> {
                    val itemPayload = gson.fromJson(payload, WSChecklistItemPayload::class.java) ?: return
                    if (itemPayload.roomId != currentRoomId) return
                    logBase("i", "event=chat_ws_checklist_item_received checklist_id=${itemPayload.checklistId.take(8)} item_id=${itemPayload.item.id.take(8)}")
                    // Applied in its own coroutine, like reactions and votes.
                    viewModelScope.launch { applyChecklistItemUpdate(itemPayload) }
                }
                "group_call_started" -> {
                    // These payloads are checked to be JSON objects; anything else ends the frame
                    // quietly instead of throwing.
                    val callPayload = payload?.takeIf { it.isJsonObject }?.asJsonObject ?: return
                    val startedRoomId = callPayload.get("room_id")?.asString
                    if (startedRoomId != currentRoomId) return
                    val callId = callPayload.get("call_id")?.asString ?: return
                    // A started call defaults to audio and shows one participant until a join or
                    // leave frame brings the count.
                    val callType = callPayload.get("call_type")?.asString ?: "audio"
                    _uiState.value = _uiState.value.copy(
                        activeGroupCall = ActiveGroupCallInfo(callId, callType, participantCount = 1),
                    )
                    logBase("iNow", "event=group_call_banner_shown call_id=${callId.take(8)} source=ws_started")
                }
                "group_call_participant_joined",
                "group_call_participant_left" -> {
                    val memberPayload = payload?.takeIf { it.isJsonObject }?.asJsonObject ?: return
                    val changedRoomId = memberPayload.get("room_id")?.asString
                    if (changedRoomId != currentRoomId) return
                    val callId = memberPayload.get("call_id")?.asString ?: return
                    // count is the server's participant total. The call type is kept from the
                    // current banner, or audio when there is none, so a join or leave also shows a
                    // banner that was hidden.
                    val count = memberPayload.get("count")?.asInt ?: return
                    val callType = _uiState.value.activeGroupCall?.callType ?: "audio"
                    _uiState.value = _uiState.value.copy(
                        activeGroupCall = ActiveGroupCallInfo(
                            callId = callId,
                            callType = callType,
                            participantCount = count,
                        ),
                    )
                }
                "group_call_ended" -> {
                    val endedPayload = payload?.takeIf { it.isJsonObject }?.asJsonObject ?: return
                    val endedRoomId = endedPayload.get("room_id")?.asString
                    if (endedRoomId != currentRoomId) return
                    // Only a shown banner is cleared and logged; a repeated end frame does
                    // nothing.
                    if (_uiState.value.activeGroupCall != null) {
                        _uiState.value = _uiState.value.copy(activeGroupCall = null)
                        logBase("iNow", "event=group_call_banner_hidden reason=ws_ended")
                    }
                }
            }
        } catch (error: Exception) {
            logBase("e", "event=chat_ws_parse_error message=${error.message}")
        }
    }

    /**
     * Writes a socket message, with its attachment when it has one, to the local store, then
     * updates the room's last-message fields. Any failure is logged and swallowed, and nothing is
     * written without a message writer.
     */
    internal suspend fun persistIncomingWsMessage(msg: Message) {
        val writer = messageWriter ?: return
        runCatching {
            val entity = msg.toEntity()
            val attachment = msg.toAttachmentEntity(0L)
            if (attachment != null) {
                writer.upsertMessageWithAttachments(entity, listOf(attachment))
            } else {
                writer.upsertMessage(entity)
            }
            // Accepts both plain instants and offset timestamps; falls back to the current time.
            val createdAtMillis = runCatching {
                // A Z-suffixed instant parses on the first try; a value with an offset such as
                // +03:00 falls through to OffsetDateTime.
                java.time.Instant.parse(msg.createdAt).toEpochMilli()
            }.recoverCatching {
                java.time.OffsetDateTime.parse(msg.createdAt).toInstant().toEpochMilli()
            }.getOrElse {
                logBase("w", "event=iso_parse_fallback_now iso=${msg.createdAt.take(40)} msg_id=${msg.id.take(8)}")
                System.currentTimeMillis()
            }
            // Text wins, then the media type labels; e.g. a round video with no text gives the
            // video-message label, and a blank message with only a file name gives Файл. The
            // preview is cut to 200 characters.
            val preview = when {
                msg.content.isNotBlank() -> msg.content
                msg.mediaType == "image" -> "Фото"
                msg.mediaType == "video" -> if (msg.isRound) "📹 Видео-сообщение" else "Видео"
                !msg.mediaUrl.isNullOrBlank() || !msg.mediaFileName.isNullOrBlank() -> "Файл"
                else -> ""
            }.take(200)
            writer.applyLastMessage(
                chatId = msg.roomId,
                messageId = msg.id,
                ts = createdAtMillis,
                preview = preview,
                senderId = msg.senderId,
                senderName = msg.senderName.orEmpty(),
            )
        }.onFailure { error ->
            logBase(
                "w",
                "event=ws_message_room_write_failed msg_id=${msg.id} type=${error.javaClass.simpleName} message=${error.message}",
            )
        }
    }

    internal suspend fun persistWsReaction(payload: WSReactionPayload) {
        // Only add and remove are written; any other action is logged and skipped before the
        // writer is checked.
        if (payload.action !in setOf("add", "remove")) {
            logBase("w", "event=ws_reaction_unknown_action action=${payload.action}")
            return
        }
        val writer = messageWriter ?: return
        runCatching {
            // isOwn marks a reaction by the current user, compared with the state's user id when
            // it is written.
            val isMine = payload.userId == _uiState.value.currentUserId
            writer.applyWsReaction(
                messageServerId = payload.messageId,
                userId = payload.userId,
                userName = payload.userName.orEmpty(),
                emoji = payload.emoji,
                action = payload.action,
                isOwn = isMine,
            )
        }.onFailure { error ->
            logBase(
                "w",
                "event=ws_reaction_room_write_failed message_id=${payload.messageId} type=${error.javaClass.simpleName} message=${error.message}",
            )
        }
    }

    /**
     * Does nothing unless some member has this id with a different online flag. Going offline
     * stamps lastSeenAt with now; going online keeps the old value.
     */
    fun applyPresenceUpdate(userId: String, isOnline: Boolean, source: String) {
        val current = _uiState.value.members
        val hit = current.any { it.userId == userId && it.isOnline != isOnline }
        if (!hit) {
            logBase(
                "i",
                "event=presence_update_noop user_id=${userId.take(8)} is_online=$isOnline source=$source members_count=${current.size} reason=member_not_found_or_same_state",
            )
            return
        }
        val updated = current.map { member ->
            if (member.userId != userId || member.isOnline == isOnline) return@map member
            member.copy(
                isOnline = isOnline,
                lastSeenAt = if (!isOnline && member.isOnline) java.time.Instant.now().toString() else member.lastSeenAt,
            )
        }
        _uiState.value = _uiState.value.copy(members = updated)
        logBase("iNow", "event=presence_updated user_id=${userId.take(8)} is_online=$isOnline source=$source members_count=${updated.size}")
    }

    // ── Отправка ──────────────────────────────────────────────────────────────

    open fun setMessageText(text: String) {
        // Only stores the text; typing frames are sent separately through broadcastTyping.
        _uiState.value = _uiState.value.copy(messageText = text)
    }

    open fun sendMessage() {
        sendMessageInternal(silent = false)
    }

    /** Без уведомления собеседникам. */
    fun sendMessageSilent() {
        sendMessageInternal(silent = true)
    }

    private fun sendMessageInternal(silent: Boolean) {
        // In edit mode the send button commits the edit instead of sending.
        val state = _uiState.value
        if (state.editingMessage != null) {
            commitEditMessage()
            return
        }
        val text = state.messageText.trim()
        // Whitespace-only text sends nothing and leaves the composer as it is.
        if (text.isEmpty()) return
        // Without a repository the text stays in the composer, since the return comes before it is
        // cleared.
        val repo = chatRepository ?: return
        val replyId = state.replyingTo?.id
        val replyPreviewSnapshot = state.replyingTo
        // Composer and reply are cleared before the request starts, so a second tap finds nothing
        // to send; the reply row is captured first for the request.
        _uiState.value = state.copy(messageText = "", replyingTo = null)
        // An own send pins the unread divider where it is.
        freezeUnreadAnchor(reason = "own_send")
        viewModelScope.launch {
            sendMessageRequest(
                content = text,
                replyToId = replyId,
                silent = silent,
                repo = repo,
                replyingToMessage = replyPreviewSnapshot,
            )
        }
    }

    /**
     * Hands a text send to the outbox. On success it only logs. On failure it marks the row failed
     * in the store and in memory, where the row id is the client id, and shows the not-sent
     * notice. Without an outbox nothing happens at all.
     */
    internal suspend fun enqueueSendToOutbox(
        roomId: String,
        clientId: String,
        content: String,
        replyToId: String?,
        entities: List<ru.selnenor.chat.core.model.MessageEntity>,
        silent: Boolean,
        reason: String,
    ) {
        val outbox = chatOutbox ?: return
        val sendResult = runCatching {
            outbox.enqueue(
                OutboxOperation.SendMessage(
                    roomId = roomId,
                    clientMessageId = clientId,
                    content = content,
                    replyToId = replyToId,
                    entities = entities.takeIf { it.isNotEmpty() },
                    silent = silent,
                ),
            )
        }
        if (sendResult.isSuccess) {
            logBase("iNow", "event=outbox_send_enqueued room_id=$roomId client_id=${clientId.take(8)} reason=$reason")
            return
        }

        // The message could not be queued: mark it failed locally and show a notice.
        logBase("e", "event=outbox_send_enqueue_failed client_id=${clientId.take(8)} err=${sendResult.exceptionOrNull()?.message}")
        // A failure to mark the row in the store is swallowed; the in-memory row is marked failed
        // regardless.
        runCatching { messageWriter?.markSendFailed(clientId) }
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages.map { message ->
                if (message.id == clientId) message.copy(status = "failed") else message
            },
            error = ChatDetailNotice.MessageNotSent,
        )
    }

    /**
     * Only failed rows with non-blank text are retried. The old outbox entry is deleted first, so
     * the same client id is not queued twice, and the message is queued again as non-silent.
     */
    open fun retryFailedMessage(messageId: String) {
        val state = _uiState.value
        val message = state.messages.firstOrNull { it.id == messageId } ?: return
        if (message.status != "failed") return
        if (message.content.isBlank()) return
        val currentOutbox = chatOutbox
        if (currentOutbox == null) {
            logBase("w", "event=failed_msg_retry_no_outbox client_id=${messageId.take(8)}")
            return
        }

        val currentRoomId = state.roomId
        viewModelScope.launch {
            try {
                currentOutbox.deleteOperation(messageId)
                enqueueSendToOutbox(
                    roomId = currentRoomId,
                    clientId = messageId,
                    content = message.content,
                    replyToId = message.replyTo?.messageId,
                    entities = message.entities.orEmpty(),
                    silent = false,
                    reason = "manual_retry",
                )
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=failed_msg_retry_start roomId=$currentRoomId msgId=$messageId err=${e.message}")
            }
        }
    }

    /**
     * Removes a failed row from the store, the outbox and the list. A store failure is logged, and
     * the outbox and list steps still run.
     */
    open fun deleteFailedMessage(messageId: String) {
        val message = _uiState.value.messages.firstOrNull { it.id == messageId } ?: return
        if (message.status != "failed") return
        viewModelScope.launch {
            try {
                messageWriter?.dismissFailedSend(messageId)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("w", "event=failed_msg_dismiss_failed client_id=${messageId.take(8)} err=${e.message}")
            }
            chatOutbox?.deleteOperation(messageId)
            _uiState.update { state ->
                state.copy(messages = state.messages.filterNot { it.id == messageId })
            }
            logBase("i", "event=failed_msg_deleted client_id=${messageId.take(8)}")
        }
    }

    open fun deleteMessage(messageId: String, deleteForAll: Boolean) {
        viewModelScope.launch {
            try {
                // The server deletes and the repository updates the cache. A missing repository
                // becomes an exception so it reaches the catch and shows the delete-failed notice.
                chatRepository?.deleteMessages(roomId, listOf(messageId), deleteForAll)?.getOrThrow()
                    ?: error("chat repository unavailable")
                // The list is trimmed only after the server agrees; deletion is not optimistic.
                applyDeletedMessageIds(listOf(messageId))
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=delete_message_failed roomId=$roomId msgId=$messageId all=$deleteForAll err=${e.message}")
                _uiState.update { it.copy(error = ChatDetailNotice.Raw("Не удалось удалить сообщение")) }
            }
        }
    }

    /**
     * The ids are taken from the state at the tap. On success the rows leave the list and a count
     * notice is shown; on failure the selection and dialog close without a notice.
     */
    open fun deleteSelectedMessages(deleteForAll: Boolean) {
        val state = _uiState.value
        if (state.selectedMessageIds.isEmpty()) return
        viewModelScope.launch {
            val ids = state.selectedMessageIds.toList()
            try {
                chatRepository?.deleteMessages(roomId, ids, deleteForAll)?.getOrThrow()
                    ?: error("chat repository unavailable")
                applyDeletedMessageIds(ids)
                _uiState.update {
                    it.copy(
                        selectedMessageIds = emptySet(),
                        showDeleteDialog = false,
                        error = ChatDetailNotice.Raw("Удалено сообщений: ${ids.size}"),
                    )
                }
                logBase("i", "event=delete_messages_success count=${ids.size} all=$deleteForAll")
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=delete_messages_failed roomId=$roomId count=${ids.size} all=$deleteForAll err=${e.message}")
                _uiState.update {
                    it.copy(selectedMessageIds = emptySet(), showDeleteDialog = false)
                }
            }
        }
    }

    /**
     * Removes rows outright, unlike the socket delete, which keeps them marked isDeleted; the ids
     * also leave messageIds, so a later frame for them counts as new.
     */
    internal fun applyDeletedMessageIds(messageIdsToDelete: List<String>) {
        messageIds.removeAll(messageIdsToDelete.toSet())
        val remaining = _uiState.value.messages.filterNot { it.id in messageIdsToDelete }
        _uiState.value = _uiState.value.copy(messages = remaining)
        logBase("i", "event=deleted_messages_applied count=${messageIdsToDelete.size}")
    }

    open fun addReaction(messageId: String, emoji: String) {
        viewModelScope.launch {
            try {
                // A refused premium reaction becomes an exception, so the catch below decides on the
                // upsell.
                when (val result = chatRepository?.addReaction(roomId, messageId, emoji)) {
                    is AddReactionResult.Success -> Unit
                    // A PremiumRequired result is thrown with reason reaction, so the catch below
                    // treats it as a permission error.
                    AddReactionResult.PremiumRequired -> throw PremiumRequiredException(reason = "reaction")
                    is AddReactionResult.Error -> throw result.throwable
                    null -> error("chat repository unavailable")
                }
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                // The upsell is shown only for permission errors on emojis in
                // CHAT_PREMIUM_REACTION_EMOJIS; every other failure is only logged.
                val isPermissionError = isPermissionReaction(e)
                logBase("e", "event=add_reaction_error msgId=$messageId emoji=$emoji errType=${e::class.simpleName} permission=$isPermissionError err=${e.message}")
                if (isPermissionError && emoji in CHAT_PREMIUM_REACTION_EMOJIS) {
                    _uiState.update { state -> state.copy(reactionUpsellMessageId = messageId) }
                }
            }
        }
    }

    open fun removeReaction(messageId: String, emoji: String) {
        viewModelScope.launch {
            try {
                // A missing repository becomes an exception, so it is logged like a server
                // refusal.
                chatRepository?.removeReaction(roomId, messageId, emoji)?.getOrThrow()
                    ?: error("chat repository unavailable")
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=remove_reaction_error msgId=$messageId emoji=$emoji err=${e.message}")
            }
        }
    }

    fun consumeReactionUpsell() {
        // Clears the one-shot upsell request after the UI has shown it.
        _uiState.value = _uiState.value.copy(reactionUpsellMessageId = null)
    }

    /**
     * The call's return value is not read here; only a thrown error is caught and logged. The same
     * holds for checklists, locations and checklist toggles below.
     */
    open fun createPoll(question: String, options: List<String>, allowsMultiple: Boolean) {
        val repository = chatRepository ?: return
        val currentRoomId = _uiState.value.roomId ?: return
        viewModelScope.launch {
            try {
                repository.createPoll(currentRoomId, question, options, allowsMultiple)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=create_poll_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    open fun votePoll(messageId: String, pollId: String, optionIds: List<String>) {
        // An empty selection sends nothing; messageId only appears in the failure log.
        if (optionIds.isEmpty()) return
        val repository = chatRepository ?: return
        viewModelScope.launch {
            try {
                repository.votePoll(pollId, optionIds)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=poll_react_failed msgId=$messageId pollId=$pollId err=${e.message}")
            }
        }
    }

    open fun createChecklist(title: String, items: List<String>) {
        val repository = chatRepository ?: return
        val currentRoomId = _uiState.value.roomId ?: return
        viewModelScope.launch {
            try {
                repository.createChecklist(currentRoomId, title, items)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=create_checklist_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    open fun createLocation(latitude: Double, longitude: Double, title: String, snapshot: File) {
        val repository = chatRepository ?: return
        val currentRoomId = _uiState.value.roomId ?: return
        viewModelScope.launch {
            try {
                repository.createLocation(currentRoomId, latitude, longitude, title, snapshot)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=create_location_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    open fun toggleChecklistItem(messageId: String, checklistId: String, itemId: String, checked: Boolean) {
        val repository = chatRepository ?: return
        val currentUserId = _uiState.value.currentUserId
        viewModelScope.launch {
            try {
                repository.toggleChecklistItem(checklistId, itemId, checked)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=checklist_toggle_failed msgId=$messageId clId=$checklistId itemId=$itemId user=$currentUserId err=${e.message}")
            }
        }
    }

    open fun acceptRoom() {
        val repository = chatRepository ?: return
        // An empty room id in state falls back to the constructor's roomId, here and in
        // declineRoom.
        val currentRoomId = _uiState.value.roomId.ifEmpty { roomId }
        viewModelScope.launch {
            try {
                repository.acceptRequest(currentRoomId)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=accept_request_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    open fun declineRoom() {
        val repository = chatRepository ?: return
        val currentRoomId = _uiState.value.roomId.ifEmpty { roomId }
        viewModelScope.launch {
            try {
                repository.declineRequest(currentRoomId)
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=decline_request_failed roomId=$currentRoomId err=${e.message}")
            }
        }
    }

    /**
     * Collects the message writer's flow and replaces the whole list with each emission, hiding
     * the loader. Every emission logs its delay since this call started.
     */
    open fun loadMessages() {
        val started = System.currentTimeMillis()
        // A new call cancels the running collector first, so only one collector writes the list.
        loadMessagesJob?.cancel()
        loadMessagesJob = viewModelScope.launch {
            try {
                // A missing writer throws inside the try, so the loader is still hidden through
                // the catch.
                val repository = messageWriter ?: error("message writer unavailable")
                repository.messages(roomId).collect { messages ->
                    val elapsed = System.currentTimeMillis() - started
                    logBase("i", "event=messages_received roomId=$roomId count=${messages.size} elapsed_ms=$elapsed")

                    _uiState.update { state ->
                        state.copy(messages = messages, isLoading = false)
                    }
                }
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=messages_flow_crash type=${e::class.simpleName} err=${e.message}")
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Asks the repository to load older messages; no rows are added here, only hasMore is copied
     * from the repository once the load returns.
     */
    open fun loadMoreMessages() {
        val messages = _uiState.value.messages
        val hasMore = _uiState.value.hasMore
        // With no rows, or no more history, nothing is requested and the skip is logged.
        if (messages.isEmpty() || !hasMore) {
            logBase("i", "event=load_more_skipped messages=${messages.size} has_more=$hasMore")
            return
        }
        logBase("i", "event=load_more_start messages=${messages.size}")
        viewModelScope.launch {
            try {
                val repository = chatRepository ?: error("chat repository unavailable")
                repository.loadMoreMessages(roomId)
                _uiState.update { state ->
                    state.copy(
                        hasMore = repository.hasMore.value,
                        isLoadingMore = false,
                    )
                }
                logBase("i", "event=load_more_complete")
            } catch (e: Exception) {
                coroutineContext.ensureActive()
                logBase("e", "event=load_more_failed type=${e::class.simpleName} err=${e.message}")
                _uiState.update { it.copy(isLoadingMore = false) }
            }
        }
    }

    /** Loads the page before the oldest loaded message; returns true if new messages were prepended. */
    internal suspend fun loadOlderPageInternal(): Boolean {
        // Fetches the page before the oldest row by its createdAt, reverses it to oldest-first,
        // drops ids already known, and prepends the rest; e.g. a page [m30..m1] becomes [m1..m30]
        // in front of the list.
        val chatRepository = chatRepository ?: return false
        val messages = _uiState.value.messages
        if (messages.isEmpty() || !_uiState.value.hasMore) return false
        val oldest = messages.first()
        val result = chatRepository.getMessages(_uiState.value.roomId, oldest.createdAt, LOAD_MORE_PAGE)
        if (!result.isSuccess) return false
        val response = result.getOrNull()!!
        val fetched = response.messages?.reversed() ?: emptyList()
        // Skip messages that are already shown
        val fresh = fetched.filter { !messageIds.contains(it.id) }
        // A page of only known ids still updates hasMore, so a server reporting no more history
        // ends the search loop.
        if (fresh.isEmpty()) {
            _uiState.value = _uiState.value.copy(hasMore = response.hasMore)
            logBase(
                "i",
                "event=load_more_skipped_all_duplicate room_id=${_uiState.value.roomId}" +
                    " fetched=${fetched.size} has_more=${response.hasMore}",
            )
            return false
        }
        messageIds.addAll(fresh.map { it.id })
        _uiState.value = _uiState.value.copy(
            messages = fresh + _uiState.value.messages,
            hasMore = response.hasMore,
        )
        // Growing the window keeps the prepended rows inside the cached-tail query, so the next
        // flow emission does not trim them.
        growVisibleWindow()
        logBase(
            "i",
            "event=load_more_applied room_id=${_uiState.value.roomId} fetched=${fetched.size}" +
                " new=${fresh.size} has_more=${response.hasMore}",
        )
        return true
    }

    fun openSearch() {
        // Opening resets every search field and cancels a running query, so an old result cannot
        // appear in the new session.
        searchJob?.cancel()
        searchJob = null
        _uiState.update {
            it.copy(
                searchActive = true,
                searchQuery = "",
                searchHits = emptyList(),
                searchTotal = 0,
                searchHasMore = false,
                searchCurrentIndex = -1,
                isSearching = false,
                searchScrollTargetMessageId = null,
                searchHighlightMessageId = null,
            )
        }
        logBase("iNow", "event=chat_search_open room_id=${roomId.take(8)}")
    }

    fun closeSearch() {
        // Closing resets the same fields as openSearch and cancels any running request.
        searchJob?.cancel()
        searchJob = null
        _uiState.update {
            it.copy(
                searchActive = false,
                searchQuery = "",
                searchHits = emptyList(),
                searchTotal = 0,
                searchHasMore = false,
                searchCurrentIndex = -1,
                isSearching = false,
                searchScrollTargetMessageId = null,
                searchHighlightMessageId = null,
            )
        }
        logBase("i", "event=chat_search_close room_id=${roomId.take(8)}")
    }

    fun onSearchQueryChange(input: String) {
        // The raw input is stored as typed, but the trimmed form is searched; blank input clears
        // the results without a request.
        _uiState.update { it.copy(searchQuery = input) }
        searchJob?.cancel()
        val query = input.trim()
        if (query.isEmpty()) {
            _uiState.update {
                it.copy(
                    searchHits = emptyList(),
                    searchTotal = 0,
                    searchHasMore = false,
                    searchCurrentIndex = -1,
                    isSearching = false,
                    searchHighlightMessageId = null,
                )
            }
            return
        }
        searchJob = viewModelScope.launch {
            runSearch(query)
        }
    }

    internal suspend fun runSearch(query: String) {
        val chatRepository = chatRepository ?: return
        // The room id is read from state at request time.
        _uiState.update { it.copy(isSearching = true) }
        val result = chatRepository.searchMessages(_uiState.value.roomId, query)
        // The query changed while the request was running
        if (_uiState.value.searchQuery.trim() != query) return
        if (result.isFailure) {
            logBase(
                "w",
                "event=chat_search_failed room_id=${roomId.take(8)} message=${result.exceptionOrNull()?.message}",
            )
            _uiState.update { it.copy(isSearching = false) }
            return
        }
        val response = result.getOrNull()!!
        val target = response.hits.firstOrNull()?.id?.take(8) ?: "none"
        logBase(
            "iNow",
            "event=chat_search_result room_id=${roomId.take(8)} hits=${response.hits.size}" +
                " total=${response.total} qlen=${query.length} target=$target",
        )
        // With hits, the index starts at 0 and the first hit is navigated to; with none it is -1
        // and nothing scrolls.
        _uiState.update {
            it.copy(
                searchHits = response.hits,
                searchTotal = response.total,
                searchHasMore = response.hasMore,
                searchCurrentIndex = if (response.hits.isEmpty()) -1 else 0,
                isSearching = false,
            )
        }
        if (response.hits.isEmpty()) return
        navigateToSearchHit(0)
    }

    fun searchNext() {
        val state = _uiState.value
        if (state.searchHits.isEmpty()) return
        // Stops at the last hit rather than wrapping: e.g. with 3 hits at index 2, next stays 2
        // and nothing happens.
        val next = (state.searchCurrentIndex + 1).coerceAtMost(state.searchHits.lastIndex)
        if (next == state.searchCurrentIndex) return
        _uiState.update { it.copy(searchCurrentIndex = next) }
        viewModelScope.launch {
            navigateToSearchHit(next)
        }
    }

    // ── Library / «Общие медиа панель» (shared client-side mirror) ──────
    // Supplies the shared media controller on first use; null leaves the panel disabled.
    protected var sharedMediaTabsOverride: (() -> SharedMediaTabsController?)? = null

    fun searchPrev() {
        val s = _uiState.value
        if (s.searchHits.isEmpty()) return
        // Stops at the first hit; from index -1 it goes to 0 and navigates there.
        val prev = (s.searchCurrentIndex - 1).coerceAtLeast(0)
        if (prev == s.searchCurrentIndex) return
        _uiState.update { it.copy(searchCurrentIndex = prev) }
        viewModelScope.launch { navigateToSearchHit(prev) }
    }

    /**
     * Resolves a hit to a row: it loads older pages until the id is in messageIds, then requests a
     * scroll. A load that adds nothing ends the loop early.
     */
    internal suspend fun navigateToSearchHit(index: Int) {
        // A stale index (the hit list changed meanwhile) resolves to null → bail.
        val hit = _uiState.value.searchHits.getOrNull(index) ?: return
        // Load older pages until the target is in the timeline (at most 60 pages).
        var pages = 0
        while (hit.id !in messageIds && _uiState.value.hasMore && pages < SEARCH_LOAD_PAGE_CAP) {
            val loaded = loadOlderPageInternal()
            pages++
            if (!loaded) break
        }
        if (hit.id !in messageIds) {
            logBase(
                "w",
                "event=chat_search_target_unreached id=${hit.id.take(8)} pages=$pages has_more=${_uiState.value.hasMore}"
            )
            // Not loaded: mark the hit without requesting a scroll.
            _uiState.update { it.copy(searchHighlightMessageId = hit.id) }
            return
        }
        // Loaded → request a scroll to it.
        _uiState.update { it.copy(searchScrollTargetMessageId = hit.id, searchHighlightMessageId = hit.id) }
    }

    /** UI finishing the scroll (or dismissing) clears the one-shot request token. */
    fun consumeSearchScrollTarget() {
        // Only writes state when a request is pending, so repeated calls emit nothing.
        if (_uiState.value.searchScrollTargetMessageId != null) {
            _uiState.update { it.copy(searchScrollTargetMessageId = null) }
        }
    }

    // ── Участники -------------------------------------------------------------

    open fun loadMembers() {
        viewModelScope.launch { loadMembersBody() }
    }

    /**
     * Opening the member list also reloads members and opens the shared media panel.
     */
    fun showMembers() {
        _uiState.value = _uiState.value.copy(showMembers = true)
        loadMembers()
        openChatMediaPanel()
    }

    fun hideMembers() {
        _uiState.value = _uiState.value.copy(showMembers = false)
    }

    // ── Общая медиа панель ──────────────────────────────────────────────────

    /** Open the panel for the current room; the state mirror is started only once. */
    fun openChatMediaPanel() {
        // Without a controller the panel stays closed and the mirror is never started.
        val tabs = sharedMediaTabs ?: return
        if (!sharedMediaMirrorStarted) {
            sharedMediaMirrorStarted = true
            viewModelScope.launch { collectMediaPanelState(tabs) }
        }
        // open is called on every call, with the room id from state.
        tabs.open(_uiState.value.roomId)
    }

    fun selectChatMediaTab(tab: String) { sharedMediaTabs?.selectTab(tab) }
    fun loadMoreChatMedia() { sharedMediaTabs?.loadMore() }

    fun setMemberSearchQuery(input: String) {
        _uiState.value = _uiState.value.copy(memberSearchQuery = input)
    }

    /** Close the add-member picker dialog and reset its query and results. */
    fun hideAddMemberDialog() {
        _uiState.value = _uiState.value.copy(
            showAddMember = false,
            memberSearchQuery = "",
            memberSearchResults = emptyList(),
            memberSearchError = null,
        )
    }

    fun addMember(userId: String) {
        viewModelScope.launch { addMemberBody(userId) }
    }

    fun removeMember(userId: String) {
        viewModelScope.launch { removeMemberBody(userId) }
    }

    /**
     * The new list is computed from the state at the tap and passed with the old one, so the body
     * can show it at once and put the old one back.
     */
    fun setMemberRole(userId: String, newRole: String) {
        val snapshot = _uiState.value
        val oldMembers = snapshot.members
        val newMembers = oldMembers.map { if (it.userId == userId) it.copy(role = newRole) else it }
        viewModelScope.launch { setMemberRoleBody(newMembers, snapshot, userId, newRole, oldMembers) }
    }

    fun pinMessage(messageId: String) {
        viewModelScope.launch { pinMessageBody(messageId) }
    }

    fun unpinMessage(messageId: String) {
        // Builds the list without the message now, and keeps the old one for unpinMessageBody to
        // restore if the server refuses.
        val oldList = _uiState.value.pinnedMessages
        val newList = oldList.filter { it.messageId != messageId }
        viewModelScope.launch { unpinMessageBody(newList, messageId, oldList) }
    }

    fun loadPinnedMessages() {
        val snapshot = _uiState.value
        viewModelScope.launch { LoadPinnedMessagesAction(this@BaseChatDetailViewModel, snapshot)() }
    }

    fun clearRoom(forMe: Boolean = true) {
        viewModelScope.launch { clearRoomBody(forMe) }
    }

    fun deleteRoom(wipeMine: Boolean = false) {
        viewModelScope.launch { deleteRoomBody(wipeMine) }
    }

    fun muteRoom(duration: String) {
        viewModelScope.launch { muteRoomBody(duration) }
    }

    fun updateNotificationLevel(level: String) {
        viewModelScope.launch { updateNotificationLevelBody(level) }
    }

    /** Compute when muting ends: null = unmute or unparseable, ISO-8601 instant otherwise.
     *  Far-future for "forever"; "<n>s", "<n>m" and "<n>h" count from now. */
    internal fun computeMutedUntilIso(duration: String): String? { return when (duration) {
        "forever" -> "2099-01-01T00:00:00Z"
        "unmute" -> null
        "" -> null
        else -> {
            // The number is everything but the last character: 30m gives 1800 s from now, 2h gives
            // 7200 s, while 2d parses but hits the unknown unit, and abc fails to parse; both give
            // null.
            val secsKey = duration.dropLast(1).toLongOrNull()
            // An unknown suffix maps to null.
            if (secsKey == null) null
            else {
                val unit = duration.last()
                var secs = secsKey
                when (unit) {
                    's' -> { /* no multiplier */ }
                    'm' -> {
                        secs *= 60
                    }
                    'h' -> {
                        secs *= 3600
                    }
                    else -> return null
                }
                Instant.now().plusSeconds(secs).toString()
            }
        }
    } }

    /** Replace just the current user's entry in the member list (for local mutes/role changes). */
    internal fun patchCurrentMember(transform: (ChatMember) -> ChatMember) {
        // Without a current user id the member list is left unchanged.
        val s = _uiState.value
        if (s.currentUserId.isEmpty()) return
        val patched = s.members.map { if (it.userId == s.currentUserId) transform(it) else it }
        _uiState.value = s.copy(members = patched)
    }

    /**
     * Покинуть текущую комнату.
     */
    fun leaveRoom() {
        // A blank room or user id returns from the whole launch without a notice. A missing
        // repository throws through matrixRepository and lands in onFailure as a notice.
        viewModelScope.launch {
            runCatching {
                val state = _uiState.value
                val roomId = state.roomId
                val userId = state.currentUserId
                if (roomId.isBlank() || userId.isBlank()) return@launch

                matrixRepository.removeMember(roomId, userId).getOrThrow()
                // The screen closes once the room is left.
                _uiState.value = _uiState.value.copy(leftRoom = true)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = ChatDetailNotice.Raw("Не удалось покинуть канал: ${error.message}"))
            }
        }
    }

    /**
     * Обновить отображаемое имя и описание комнаты.
     * Любое из полей может быть null, тогда изменяется только второе.
     */
    fun updateRoomInfo(
        name: String? = null,
        description: String? = null
    ) {
        // Reads the old title and description at call time. Rooms with the tg2matrix_ prefix store
        // both only in shared preferences; other rooms send one server request per changed field.
        val state = _uiState.value
        val oldName = state.chatTitle
        val oldDescription = state.roomDescription
        viewModelScope.launch {
            runCatching {
                val roomId = state.roomId
                val userId = state.currentUserId
                if (roomId.isBlank() || userId.isBlank()) return@launch

                var finalName: String? = oldName
                var finalDescription = oldDescription

                // A name equal to the current title sends nothing.
                if (!name.isNullOrBlank() && name != oldName) {
                    if (roomId.startsWith("tg2matrix_")) {
                        val localName = "tg2matrix_name_$roomId"
                        appContext?.getSharedPreferences("tg2matrix_chat_names", android.content.Context.MODE_PRIVATE)
                            ?.edit()?.putString(localName, name)?.apply()
                        finalName = name
                    } else {
                        matrixRepository.updateRoomInfo(roomId, name, null).getOrThrow()
                        finalName = name
                    }
                } else if (name.isNullOrBlank()) {
                    if (roomId.startsWith("tg2matrix_")) {
                        val localName = "tg2matrix_name_$roomId"
                        appContext?.getSharedPreferences("tg2matrix_chat_names", android.content.Context.MODE_PRIVATE)
                            ?.edit()?.remove(localName)?.apply()
                        finalName = null
                    }
                }

                // The description follows the same rules as the name, with its own preference file
                // and key.
                if (!description.isNullOrBlank() && description != oldDescription) {
                    if (roomId.startsWith("tg2matrix_")) {
                        val localKey = "tg2matrix_desc_$roomId"
                        appContext?.getSharedPreferences("tg2matrix_chat_desc", android.content.Context.MODE_PRIVATE)
                            ?.edit()?.putString(localKey, description)?.apply()
                        finalDescription = description
                    } else {
                        matrixRepository.updateRoomInfo(roomId, null, description).getOrThrow()
                        finalDescription = description
                    }
                } else if (description.isNullOrBlank()) {
                    if (roomId.startsWith("tg2matrix_")) {
                        val localKey = "tg2matrix_desc_$roomId"
                        appContext?.getSharedPreferences("tg2matrix_chat_desc", android.content.Context.MODE_PRIVATE)
                            ?.edit()?.remove(localKey)?.apply()
                        finalDescription = null
                    }
                }

                _uiState.value = _uiState.value.copy(chatTitle = finalName ?: oldName, roomDescription = finalDescription)

                // Logged only when a field changed to a non-null value.
                if ((finalName != null && finalName != oldName) || (finalDescription != null && finalDescription != oldDescription)) {
                    logBase("iNow", "event=room_info_updated room_id=$roomId new_name=${finalName} description_changed=${finalDescription != oldDescription}")
                }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = ChatDetailNotice.Raw("Не удалось обновить информацию о канале: ${error.message}"))
            }
        }
    }

    /**
     * Загрузить и установить аватар комнаты из ContentUri выбранного файла.
     * Жмём файл в кэш, загружаем в mxc через repository и вызываем setRoomAvatar.
     */
    fun uploadRoomAvatar(uri: Uri) {
        // Needs an app context. The picked image is copied to the cache and uploaded through
        // RoomAvatarMedia, and the returned mxc address becomes the room's avatar in state. A
        // blank room or user id ends the call quietly.
        val ctx = appContext ?: return
        val state = _uiState.value
        viewModelScope.launch {
            runCatching {
                val roomId = state.roomId
                val userId = state.currentUserId
                if (roomId.isBlank() || userId.isBlank()) return@launch
                val file = chatMedia.copyPickedImageToCache(ctx, uri)
                val mxc = chatMedia.uploadRoomAvatar(file)
                // The upload endpoint stores the avatar on the room itself.
                _uiState.value = _uiState.value.copy(roomAvatarUrl = mxc)
                logBase("iNow", "event=room_avatar_updated room_id=${state.roomId} mxc=$mxc")
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = ChatDetailNotice.Raw("Не удалось обновить аватар канала: ${error.message}"))
            }
        }
    }

    /**
     * Удалить аватар комнаты.
     */
    fun deleteRoomAvatar() {
        val state = _uiState.value
        val oldAvatar = state.roomAvatarUrl
        viewModelScope.launch {
            runCatching {
                val roomId = state.roomId
                val userId = state.currentUserId
                if (roomId.isBlank() || userId.isBlank()) return@launch
                
                // tg2matrix_ rooms only lose their locally stored avatar; other rooms ask the
                // server to remove it.
                if (roomId.startsWith("tg2matrix_")) {
                    val localKey = "tg2matrix_avatar_$roomId"
                    appContext?.getSharedPreferences("tg2matrix_chat_avatars", android.content.Context.MODE_PRIVATE)
                        ?.edit()?.remove(localKey)?.apply()
                    _uiState.value = _uiState.value.copy(roomAvatarUrl = null)
                    logBase("iNow", "event=room_avatar_removed room_id=$roomId")
                } else {
                    matrixRepository.deleteRoomAvatar(roomId).getOrThrow()
                    _uiState.value = _uiState.value.copy(roomAvatarUrl = null)
                    logBase("iNow", "event=room_avatar_removed room_id=$roomId")
                }
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(error = ChatDetailNotice.Raw("Не удалось удалить аватар канала: ${error.message}"))
            }
        }
    }

    fun openPrivateChat(targetUserId: String, userName: String) {
        logBase(
            "iNow",
            "event=open_private_chat_start target_user_id_prefix=${targetUserId.take(8)} " +
                "current_room=${_uiState.value.roomId.take(8)} self=${_uiState.value.currentUserId.take(8)}",
        )
        viewModelScope.launch {
            // The shared loader is shown while the private room is found or created; success hands
            // the room to the UI through createdPrivateRoom.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val roomId = matrixRepository.getOrCreatePrivateRoom(targetUserId).getOrThrow().id
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    createdPrivateRoom = CreatedPrivateRoomData(roomId, userName, targetUserId),
                )
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = ChatDetailNotice.Raw(error.message ?: "Не удалось создать чат"),
                )
            }
        }
    }

    /**
     * Only sets a one-shot navigation request; onCallNavigated clears it once the UI has acted.
     */
    fun callViaMember(targetUserId: String, userName: String, callType: String) {
        val state = _uiState.value
        _uiState.value = _uiState.value.copy(
            navigateToCall = NavigateToCallData(
                calleeId = targetUserId,
                calleeName = userName,
                callType = callType,
                roomId = state.roomId,
            )
        )
        logBase("i", "event=initiate_call target_user_id=$targetUserId call_type=$callType room_id=${state.roomId}")
    }

    fun onNavigated() {
        // Clears the chat navigation request after the UI has handled it.
        _uiState.value = _uiState.value.copy(navigateToChat = null)
    }

    fun onCallNavigated() {
        _uiState.value = _uiState.value.copy(navigateToCall = null)
    }

    /**
     * A null kind means the attachment is not rendered as media and is opened as a document
     * instead.
     */
    internal fun resolveRenderableMediaKind(message: Message) =
        resolveChatMediaKind(
            mediaType = message.mediaType,
            mimeType = message.mediaMimeType,
            fileName = message.mediaFileName,
        )

    open fun openAttachment(message: Message) {
        val mediaKind = resolveRenderableMediaKind(message)
        if (mediaKind == null) {
            openDocument(message)
            return
        }
        // Видео без URL в событии можно открыть только из локального кэша.
        if (mediaKind == ChatMediaKind.Video && message.mediaUrl.isNullOrBlank()) {
            val cachedUri = mediaDownloadManager?.getLocalContentUri(message.id, kind = "video")
            // A file path recorded in state that still exists also counts as a local copy of the
            // video.
            val imagesCached =
                _uiState.value.cachedMediaPaths[message.id]
                    ?.let(::File)
                    ?.exists() == true
            if (cachedUri == null && !imagesCached) {
                logBase(
                    "w",
                    "event=chat_attachment_open_blocked_expired message_id=${message.id} reason=no_url_no_local",
                )
                return
            }
        }
        // The opener runs in a coroutine with the resolved kind, so the kind is not worked out
        // twice.
        viewModelScope.launch { AttachmentOpener(this@BaseChatDetailViewModel, message, mediaKind).invokeSuspend() }
    }

    fun ensureMediaViewerPage(message: Message) {
        viewModelScope.launch { ensureMediaViewerPageTask(message) }
    }

    open fun dismissMediaViewer(anchorMessageId: String? = null) {
        val state = _uiState.value
        val roomId = state.roomId
        // The target id is read before it is cleared, for the dismiss log.
        val messageId = state.mediaViewerTargetMessageId
        _uiState.value = _uiState.value.copy(
            imagePreviewPath = null,
            videoPreviewPath = null,
            mediaViewerTargetMessageId = null,
        )
        logBase("iNow", "event=chat_media_viewer_dismiss room_id=$roomId message_id=$messageId")
    }

    fun dismissImagePreview() {
        _uiState.value = _uiState.value.copy(imagePreviewPath = null)
    }

    fun previewLocalImage(path: String) {
        _uiState.value = _uiState.value.copy(imagePreviewPath = path)
    }

    fun dismissVideoPreview() {
        _uiState.value = _uiState.value.copy(
            videoPreviewPath = null,
        )
    }

    fun consumeAttachmentOpen() {
        _uiState.value = _uiState.value.copy(attachmentToOpenPath = null, attachmentToOpenMimeType = null, pendingDocumentOpenId = null)
    }

    /**
     * Looks for a local copy in the full-media paths, then the preview paths, then the disk cache,
     * and opens a hit at once. Otherwise it marks the message pending and starts one download;
     * registerLocalMediaCache opens it when the file lands.
     */
    private fun openDocument(message: Message) {
        val context = appContext ?: return
        val serverUrl = message.mediaUrl
        if (serverUrl.isNullOrBlank()) {
            logBase("w", "event=chat_document_open_blocked_no_url message_id=${message.id}")
            return
        }
        val messageId = message.id
        val cachedPath = _uiState.value.cachedMediaPaths[messageId]
            ?: _uiState.value.inlineImagePreviewPaths[messageId]
            ?: findCachedChatMedia(context, messageId)?.absolutePath
        if (cachedPath != null && java.io.File(cachedPath).exists()) {
            logBase("iNow", "event=chat_document_open_cached message_id=$messageId")
            _uiState.value = _uiState.value.copy(
                attachmentToOpenPath = cachedPath,
                attachmentToOpenMimeType = message.mediaMimeType,
            )
            return
        }

        _uiState.value = _uiState.value.copy(pendingDocumentOpenId = messageId)
        // A download already running for this id just keeps the pending mark; the finished
        // download still opens the document.
        if (!inlineImagePreviewLoads.add(messageId)) return

        viewModelScope.launch { openDocumentTask(messageId, message, context) }
    }

    open fun ensureInlineMediaPreview(message: Message) {
        viewModelScope.launch { ensureInlineMediaPreviewTask(message) }
    }

    /**
     * Возвращает путь к уже кэшированному файлу медиа (полному или превью), если он есть, иначе null.
     */
    internal fun ensureCachedMediaPath(message: Message, source: String): String? {
        // Never downloads: it returns only a path from state whose file still exists, and null for
        // messages without a URL even when a local file is present.
        val serverUrl = message.mediaUrl
        if (serverUrl.isNullOrBlank()) {
            return null
        }
        val existingPreview = _uiState.value.cachedMediaPaths[message.id]
            ?: _uiState.value.inlineImagePreviewPaths[message.id]
        if (existingPreview != null && java.io.File(existingPreview).exists()) {
            return existingPreview
        }
        return null
    }

    /**
     * Checks in order: no URL, or a path already in state, stops; a non-empty disk copy is
     * registered without downloading; otherwise only images and videos start one download per id.
     */
    internal fun ensureInlineMediaPreviewInternal(message: Message, source: String) {
        val context = appContext ?: return
        val messageId = message.id
        val hasUrl = !message.mediaUrl.isNullOrBlank()
        val hasFull = _uiState.value.cachedMediaPaths[messageId] != null
        val hasInline = _uiState.value.inlineImagePreviewPaths[messageId] != null
        val alreadyLoading = messageId in inlineImagePreviewLoads
        logBase(
            "iNow",
            "event=ensure_inline_preview_entry message_id=$messageId source=$source " +
                "media_type=${message.mediaType} has_url=$hasUrl has_full=$hasFull " +
                "has_inline=$hasInline already_loading=$alreadyLoading",
        )
        if (message.mediaUrl.isNullOrBlank()) return
        if (hasFull || hasInline) return

        val diskCached = findCachedChatMedia(context, messageId)
        if (diskCached != null && diskCached.length() > 0L) {
            logBase(
                "iNow",
                "event=ensure_inline_preview_disk_hit message_id=$messageId " +
                    "path=${diskCached.absolutePath} bytes=${diskCached.length()}",
            )
            registerLocalMediaCache(
                messageId = messageId,
                previewPath = diskCached.absolutePath,
                fullPath = diskCached.absolutePath,
                mediaKind = (message.mediaType ?: "image").lowercase(),
                mimeType = message.mediaMimeType,
                displayName = message.mediaFileName,
            )
            return
        }

        // The id is claimed before the kind check and released again when the kind has no inline
        // preview, so other kinds never stay marked as loading.
        if (!inlineImagePreviewLoads.add(messageId)) return
        val mediaKind = message.mediaType
        val supportsInlinePreview = mediaKind == "image" || mediaKind == "video"
        if (!supportsInlinePreview) {
            inlineImagePreviewLoads.remove(messageId)
            return
        }

        viewModelScope.launch {
            ensureInlineMediaPreviewInternalTask(messageId, mediaKind, source, message, context)
        }
    }

    // ── Message selection ──────────────────────────────────────────────

    /** Start a selection with an initial selected message. */
    fun startMessageSelection(messageId: String) {
        _uiState.value = _uiState.value.copy(
            selectedMessageIds = setOf(messageId),
        )
    }

    /** Toggle a message in/out of the selection set. */
    fun toggleMessageSelection(messageId: String) {
        val state = _uiState.value
        // Works on a copy, so the old set in state is not changed in place; tapping a selected id
        // removes it.
        val newIds = state.selectedMessageIds.toMutableSet()
        if (newIds.contains(messageId)) {
            newIds.remove(messageId)
        } else {
            newIds.add(messageId)
        }
        _uiState.value = state.copy(selectedMessageIds = newIds)
    }

    /** Clear all selections. */
    fun clearMessageSelection() {
        _uiState.value = _uiState.value.copy(
            selectedMessageIds = emptySet(),
        )
    }

    /** Replace the selected message IDs set. */
    fun selectMessages(ids: Set<String>) {
        _uiState.value = _uiState.value.copy(selectedMessageIds = ids)
    }

    // ── Reply ────────────────────────────────────────────────────────

    /** Set a message as the reply target (or clear with null). */
    fun setReplyingTo(message: Message?) {
        _uiState.value = _uiState.value.copy(replyingTo = message)
    }

    /** Clear the active reply target. */
    fun clearReply() {
        _uiState.value = _uiState.value.copy(replyingTo = null)
    }

    // ── Edit ──────────────────────────────────────────

    /**
     * Stash the composer draft and load [message]'s text for editing.
     * Any active reply target is cleared.
     */
    open fun startEditMessage(message: Message) {
        // The stash holds whatever is in the composer now; the reply target is dropped and the
        // message text fills the composer.
        draftStashedForEdit = _uiState.value.messageText
        _uiState.value = _uiState.value.copy(
            replyingTo = null,
            editingMessage = message,
            messageText = message.content,
        )
    }

    /**
     * Exit edit mode without saving. Restores the composer draft that was
     * in place before [startEditMessage] was called.
     *
     * Override to hook custom restoration logic.
     */
    open fun cancelEditMessage() {
        // A missing stash restores an empty composer; the stash is cleared so a later cancel does
        // not restore it again.
        val draft = draftStashedForEdit ?: ""
        draftStashedForEdit = null
        _uiState.value = _uiState.value.copy(
            editingMessage = null,
            isEditingMessage = false,
            messageText = draft,
        )
    }

    // ── Media download ──────────────────

    /** Record that a message's media download/decrypt failed. */
    internal fun markFailed(messageId: String) {
        val current = _uiState.value.mediaDownloadFailed
        // Adding an id that is already marked leaves state untouched.
        if (messageId !in current) {
            _uiState.value = _uiState.value.copy(mediaDownloadFailed = current + messageId)
        }
    }

    /** Clear the failed flag for a message (e.g. on retry). */
    internal fun clearDownloadFailed(messageId: String) {
        val current = _uiState.value.mediaDownloadFailed
        if (messageId in current) {
            _uiState.value = _uiState.value.copy(mediaDownloadFailed = current - messageId)
        }
    }

    /** Start a background download for [message]. */
    fun startMediaDownload(message: Message) {
        // Relative URLs are joined to the base URL first, and a missing media type is treated as
        // video.
        val manager = mediaDownloadManager ?: return
        val rawUrl = message.mediaUrl?.takeIf { it.isNotBlank() } ?: return
        val absoluteUrl = absolutizeMediaUrl(rawUrl)
        val messageId = message.id
        manager.acquire(
            messageId = messageId,
            mediaUrl = absoluteUrl,
            mediaFileName = message.mediaFileName,
            mediaFileSize = message.mediaFileSize,
            mediaMimeType = message.mediaMimeType,
            mediaType = (message.mediaType ?: "video").lowercase(),
        )
    }

    /** Cancel an in-progress download for [messageId]. */
    fun cancelMediaDownload(messageId: String) {
        mediaDownloadManager?.cancel(messageId)
        // The progress entry is cleared right away, whether or not the manager had a download
        // running.
        clearDownloadProgress(messageId)
    }

    /** Update download progress for [messageId]. */
    internal fun setDownloadProgress(messageId: String, pct: Int) {
        val current = _uiState.value.mediaDownloadProgress
        val prevPct = current[messageId]
        // An equal value returns early, so repeated progress ticks neither emit state nor log.
        if (prevPct == pct) return
        _uiState.value = _uiState.value.copy(
            mediaDownloadProgress = current + (messageId to pct),
        )
        logBase(
            level = "iNow",
            message = "event=chat_media_download_progress message_id=$messageId pct=$pct previous=${prevPct ?: -1}",
        )
    }

    /** Remove download progress entry for [messageId]. */
    internal fun clearDownloadProgress(messageId: String) {
        val current = _uiState.value.mediaDownloadProgress
        if (messageId in current) {
            _uiState.value = _uiState.value.copy(
                mediaDownloadProgress = current - messageId,
            )
        }
    }

    /**
     * Rehydrate local media paths from disk. Runs on IO and does nothing
     * without an application context.
     */
    protected fun rehydrateMediaPathsFromDisk() {
        // Without an app context nothing is read; the disk scan runs on IO.
        val ctx = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            rehydrateMediaPathsFromDiskBlock(ctx)
        }
    }

    // ── Mark as read ──────────────────────────────────

    /**
     * Mark the current room as read. Delegates to `ChatRepository.markAsRead()`.
     */
    internal suspend fun markRoomAsRead(source: String, latestMessageId: String? = null): Result<Unit> {
        // Returns a failure instead of throwing when there is no repository, so fire-and-forget
        // callers need no catch.
        val repo = chatRepository ?: return Result.failure(IllegalStateException("chatRepository is null"))
        val roomId = _uiState.value.roomId
        logBase("i", "event=chat_mark_read_requested open_id=$openId source=$source room_id=$roomId elapsed_ms=${elapsedMs()}")
        val result = repo.markAsRead(roomId, latestMessageId)
        if (result.isSuccess) {
            logBase("i", "event=chat_mark_read_success open_id=$openId source=$source room_id=$roomId elapsed_ms=${elapsedMs()}")
        } else {
            logBase("w", "event=chat_mark_read_failed open_id=$openId source=$source room_id=$roomId message=${result.exceptionOrNull()?.message}")
        }
        return result
    }

    /** Fire-and-forget variant of [markRoomAsRead] — safe to call from non-suspend contexts. */
    protected fun markRoomAsReadAsync(source: String, latestMessageId: String? = null) {
        viewModelScope.launch { markRoomAsRead(source, latestMessageId) }
    }

    /**
     * Edge-triggers [markRoomAsReadAsync] when the screen becomes visible
     * after having been hidden.
     */
    fun onScreenVisibilityChanged(visible: Boolean) {
        // Edge trigger: e.g. false to true marks read with the last row's id, while true to true,
        // or any change to false, marks nothing.
        val wasVisible = screenVisible
        screenVisible = visible
        if (visible && !wasVisible) {
            val roomId = _uiState.value.roomId
            logBase("i", "event=chat_visibility_resumed room_id=$roomId")
            markRoomAsReadAsync(source = "resume_visible", latestMessageId = _uiState.value.messages.lastOrNull()?.id)
        }
    }

    /**
     * The default hands off to the two-argument commitEditMessage; subclasses override this to
     * change how an edit is committed.
     */
    protected open suspend fun commitEditMessageAsync(original: Message, newContent: String) {
        commitEditMessage(editing = original, newContent = newContent)
    }

    open fun commitEditMessage() {
        val original = _uiState.value.editingMessage ?: return
        val newContent = _uiState.value.messageText.trim()
        // Empty or unchanged text leaves edit mode without a request and restores the stashed
        // draft.
        if (newContent.isEmpty() || newContent == original.content) {
            cancelEditMessage()
            return
        }
        viewModelScope.launch {
            commitEditMessageAsync(original, newContent)
        }
    }

    internal fun applyMessageEditedLocally(edited: Message) {
        val current = _uiState.value
        // Replaces the row at its index, keeping its position; an edit for a row not in the list
        // is ignored.
        val index = current.messages.indexOfFirst { it.id == edited.id }
        if (index < 0) return
        val old = current.messages[index]
        // Если в отредактированном сообщении нет reply_to — сохраняем локальную цитату.
        val merged =
            if (edited.replyTo == null && old.replyTo != null) {
                edited.copy(replyTo = old.replyTo)
            } else {
                edited
            }
        val updated = current.messages.toMutableList()
        updated[index] = merged
        _uiState.value = _uiState.value.copy(messages = updated)
    }

    fun showContextMenu(message: Message) {
        _uiState.value = _uiState.value.copy(contextMenuMessage = message)
    }

    fun hideContextMenu() {
        _uiState.value = _uiState.value.copy(contextMenuMessage = null)
    }

    fun showDeleteDialog() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = true)
    }

    fun hideDeleteDialog() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = false)
    }

    open fun deleteContextMessage(forAll: Boolean) {
        // The context menu and delete dialog close right away; the delete itself runs in its own
        // coroutine.
        val contextMessage = _uiState.value.contextMenuMessage ?: return
        val messageId = contextMessage.id ?: return
        deleteMessage(messageId, forAll)
        hideContextMenu()
        hideDeleteDialog()
    }

    /**
     * Stores the flag for later merges, then patches own messages. Hiding turns read into
     * delivered; showing turns delivered rows with seq in 1..lastReadSeq into read. E.g. with
     * lastReadSeq=40, own delivered rows 35 and 41 become read and delivered; seq 0 never changes.
     */
    internal fun applyReadReceiptVisibilityLocal(hidden: Boolean, lastReadSeq: Long) {
        readReceiptsHiddenByPeer = hidden
        val me = _uiState.value.currentUserId
        // Without a current user id only the flag is stored, and the list is left as it is.
        if (me.isNullOrEmpty()) return
        var changed = 0
        _uiState.update { state ->
            val updatedMessages = state.messages.map { msg ->
                when {
                    msg.senderId != me -> msg
                    hidden -> {
                        if (msg.status == "read") {
                            changed++
                            msg.copy(status = "delivered")
                        } else {
                            msg
                        }
                    }
                    msg.status == "delivered" && (msg.seq in 1..lastReadSeq) -> {
                        changed++
                        msg.copy(status = "read")
                    }
                    else -> msg
                }
            }
            if (changed > 0) state.copy(messages = updatedMessages) else state
        }
        Log.i("STATUS_MONO", "event=read_receipt_visibility_ui_patched hidden=$hidden last_read_seq=$lastReadSeq changed=$changed")
    }

    internal fun pruneStaleIncomingUploads() {
        // Drops overlays not updated for 30 s: e.g. updated at 10 000 and now 40 000 is removed,
        // since the bound is inclusive. Unlike removeIncomingUpload, it does not mark the ids
        // dismissed.
        val now = System.currentTimeMillis()
        val staleTtlMs = 30_000L
        val state = _uiState.value
        val current = state.incomingUploads
        if (current.isEmpty()) return
        val stale = current.entries.filter { (_, info) ->
            info.updatedAt <= now - staleTtlMs
        }.map { it.key }.toSet()
        if (stale.isEmpty()) return
        _uiState.value = state.copy(
            incomingUploads = current - stale
        )
        logBase(
            "i",
            "event=incoming_upload_pruned count=${stale.size} ids=${stale.joinToString(",") { it.take(8) }}"
        )
    }

    internal fun pruneExpiredTypingUsers() {
        // Removes users whose clear time has passed from both the timer map and the state set;
        // state is written only when the set shrank.
        val now = System.currentTimeMillis()
        val expired = typingUsersClear.filterValues { it <= now }.keys.toSet()
        if (expired.isEmpty()) return
        typingUsersClear.keys.removeAll(expired)
        val cur = _uiState.value
        val nextSet = cur.typingUsers - expired
        if (nextSet.size != cur.typingUsers.size) {
            _uiState.value = cur.copy(typingUsers = nextSet)
        }
    }

    fun applyIncomingUploadProgress(event: UploadProgressEvent) {
        // Events without a client id cannot be keyed and are ignored.
        if (event.clientId.isEmpty()) return

        if (event.status == "cancelled") {
            removeIncomingUpload(event.clientId)
            return
        }

        if (dismissedUploadClientIds.contains(event.clientId)) {
            logBase(
                "info",
                "event=incoming_upload_dismissed_skip client_id=${event.clientId.take(8)} pct=${event.percent} status=${event.status}"
            )
            return
        }

        logBase(
            "info",
            "event=incoming_upload_apply client_id=${event.clientId.take(8)} pct=${event.percent} status=${event.status} media_type=${event.mediaType ?: ""}"
        )

        val existing = _uiState.value.incomingUploads[event.clientId]
        val hasRealMessage = existing?.hasRealMessage == true

        if (event.status == "done" && hasRealMessage) {
            // Сообщение уже в timeline — не оставляем вечный 100% плейсхолдер.
            removeIncomingUpload(event.clientId)
            return
        }

        // percent is clamped to 0..100. hasRealMessage stays true once set; otherwise it is true
        // when a list row already carries this client id.
        val nextInfo = IncomingUploadInfo(
            clientId = event.clientId,
            senderId = event.senderId.orEmpty(),
            senderName = event.senderName,
            fileName = event.fileName,
            mediaType = event.mediaType,
            fileSize = event.fileSize,
            sentBytes = event.sentBytes,
            percent = event.percent.coerceIn(0, 100),
            status = event.status,
            updatedAt = System.currentTimeMillis(),
            hasRealMessage = existing?.hasRealMessage
                ?: _uiState.value.messages.any { it.clientId == event.clientId }
        )

        _uiState.value = _uiState.value.copy(
            incomingUploads = _uiState.value.incomingUploads + (event.clientId to nextInfo)
        )
    }

    fun removeIncomingUpload(clientId: String) {
        if (clientId.isEmpty()) return
        // The id is marked dismissed even when no overlay exists, so progress that arrives later
        // for it is ignored.
        dismissedUploadClientIds.add(clientId)
        val cur = _uiState.value
        val wasPresent = cur.incomingUploads.containsKey(clientId)
        logBase(
            "info",
            "event=incoming_upload_remove client_id=${clientId.take(8)} was_present=$wasPresent"
        )
        if (!wasPresent) return
        _uiState.value = cur.copy(
            incomingUploads = cur.incomingUploads - clientId
        )
    }

    /**
     * Throttled: e.g. calls at 0, 1000 and 2600 ms send at 0 and 2600. The time is recorded before
     * the socket check, so calls while disconnected also use up the window.
     */
    fun broadcastTyping(isTyping: Boolean) {
        if (!isTyping) {
            lastTypingEventTime = 0L
            return
        }
        val now = System.currentTimeMillis()
        if (now - lastTypingEventTime < 2500L) return
        lastTypingEventTime = now
        val ws = webSocket ?: return
        // An empty room id ends the call without sending.
        val roomId = _uiState.value.roomId.ifEmpty { return }
        try {
            ws.send(gson.toJson(mapOf("type" to "typing", "payload" to mapOf("room_id" to roomId))))
        } catch (e: Exception) {
            Log.w("BaseChatDetailVM", "broadcastTyping send failed: ${e.message}")
        }
    }

    fun setTypingUser(userId: String, userName: String, isTyping: Boolean) {
        if (userId.isEmpty()) return
        val state = _uiState.value
        // The current user's own typing frames are ignored.
        if (userId == state.currentUserId) return
        if (!isTyping) {
            typingUsersClear.remove(userId)
            if (userId in state.typingUsers) {
                _uiState.value = state.copy(typingUsers = state.typingUsers - userId)
            }
            return
        }
        // Add the user and reset their auto-clear timer
        typingUsersClear[userId] = System.currentTimeMillis() + 4000L
        if (userId !in state.typingUsers) {
            _uiState.value = state.copy(typingUsers = state.typingUsers + userId)
        }
    }

    open fun applyMention(member: ChatMember) {
        val state = _uiState.value
        // The mention is spliced into the current composer text by applyMentionToText.
        _uiState.value = state.copy(messageText = applyMentionToText(state.messageText, member))
    }

    /**
     * Overridable so a subclass can decide premium limits from another source than the state flag.
     */
    protected open fun isPremiumForMediaLimits(): Boolean = _uiState.value.isPremium

    /**
     * Stages each picked URI in the composer right away, with no preview yet, and starts preparing
     * it in the background. Items whose metadata fails, or that exceed the size limit, are skipped
     * while the others go on.
     */
    open fun addToAttachmentComposer(uris: List<Uri>) {
        val context = appContext ?: return
        if (uris.isEmpty()) return
        val roomId = _uiState.value.roomId
        logBase("iNow", "event=chat_attachment_composer_add_start room_id=$roomId count=${uris.size}")
        val newEntries = mutableListOf<Pair<String, ComposerEntry>>()
        for (uri in uris) {
            val metadata = try {
                prepareChatMediaMetadata(context, uri)
            } catch (e: Exception) {
                logBase(
                    "e",
                    "event=chat_attachment_composer_metadata_failed type=${e.javaClass.simpleName} message=${e.message}"
                )
                continue
            }
            val isPremium = isPremiumForMediaLimits()
            val limit = MediaSizeLimits.maxBytesFor(metadata.mediaType, isPremium)
            // The limit depends on media type and premium. The notice shows whole MB, e.g. 52 428
            // 800 bytes / 1 048 576 = 50; each rejected file overwrites the previous notice.
            if (metadata.fileSize > limit) {
                logBase(
                    "iNow",
                    "event=chat_attachment_composer_rejected_too_large room_id=$roomId " +
                        "media_type=${metadata.mediaType} file_size=${metadata.fileSize} limit=$limit is_premium=$isPremium"
                )
                _uiState.value = _uiState.value.copy(
                    attachmentError = ChatDetailNotice.FileTooLarge(
                        limitMb = limit / 1_048_576,
                        mediaType = metadata.mediaType,
                        isPremium = isPremium
                    )
                )
                continue
            }
            val localId = "composer-${UUID.randomUUID()}"
            // Preview, blur hash and file copy run in parallel on IO as soon as the item is
            // staged; as children of viewModelScope they are cancelled when the ViewModel is
            // cleared.
            val previewDeferred = viewModelScope.async(Dispatchers.IO) {
                buildPreview(context, uri, metadata)
            }
            val blurHashDeferred = viewModelScope.async(Dispatchers.IO) {
                computeBlurHash(context, uri, metadata)
            }
            val self = this
            val fileDeferred = viewModelScope.async(Dispatchers.IO) {
                saveFile(context, uri, metadata, self, localId)
            }
            val entry = ComposerEntry(metadata, previewDeferred, fileDeferred, blurHashDeferred)
            composerPrepared[localId] = entry
            newEntries += localId to entry
            // Stage the item in the composer right away
            _uiState.value = _uiState.value.copy(
                attachmentComposerItems = _uiState.value.attachmentComposerItems + PendingChatAttachment(
                    localId = localId,
                    mediaType = metadata.mediaType,
                    previewPath = null,
                    fileName = metadata.displayName,
                    fileSize = metadata.fileSize,
                    caption = ""
                )
            )
            logBase("iNow", "event=chat_attachment_composer_item_staged local_id=$localId media_type=${metadata.mediaType} file_size=${metadata.fileSize}")
        }
        // Finish preparing each staged entry in the background
        for ((localId, entry) in newEntries) {
            viewModelScope.launch {
                attachComposerEntry(entry, this@BaseChatDetailViewModel, localId)
            }
        }
    }

    open fun setAttachmentComposerCaption(text: String) {
        _uiState.value = _uiState.value.copy(attachmentComposerCaption = text)
    }

    open fun dismissAttachmentError() {
        if (_uiState.value.attachmentError != null) {
            _uiState.value = _uiState.value.copy(attachmentError = null)
        }
    }

    open fun removeAttachmentComposerItem(localId: String) {
        // Cancels the entry's preview and file jobs, then cleans up on IO; the staged item is
        // removed even if no entry was known.
        val entry = composerPrepared.remove(localId)
        if (entry != null) {
            entry.previewDeferred.cancel()
            entry.fileDeferred.cancel()
            viewModelScope.launch(Dispatchers.IO) {
                cleanupComposerEntry(entry)
            }
        }
        // remove item from staged list
        _uiState.value = _uiState.value.copy(
            attachmentComposerItems = _uiState.value.attachmentComposerItems.filterNot { it.localId == localId }
        )
        logBase("i", "event=chat_attachment_composer_item_removed local_id=$localId")
    }

    open fun clearAttachmentComposer() {
        // Snapshot and clear the map first, so new items added during cleanup are not touched by
        // it.
        val entries = composerPrepared.values.toList()
        composerPrepared.clear()
        entries.forEach {
            it.previewDeferred.cancel()
            it.fileDeferred.cancel()
        }
        viewModelScope.launch(Dispatchers.IO) {
            clearComposerEntries(entries)
        }
        _uiState.value = _uiState.value.copy(attachmentComposerItems = emptyList(), attachmentComposerCaption = "")
    }

    open fun sendAttachmentComposer(silent: Boolean = false) {
        // The composer is captured and cleared before sending, so a second tap finds nothing; one
        // item goes as a single message, several as an album.
        val entries = composerPrepared.entries.toList()
        if (entries.isEmpty()) return
        val caption = _uiState.value.attachmentComposerCaption
        val roomId = _uiState.value.roomId
        logBase("iNow", "event=chat_attachment_composer_send_start room_id=$roomId count=${entries.size} caption_length=${caption.length} silent=$silent")
        val toSend = entries.map { it.value }
        composerPrepared.clear()
        _uiState.value = _uiState.value.copy(attachmentComposerItems = emptyList(), attachmentComposerCaption = "")
        if (toSend.size == 1) {
            sendAttachmentComposerSingle(toSend.single(), caption, roomId, silent)
        } else {
            sendAttachmentComposerGroup(toSend, caption, roomId)
        }
    }

    /** Scheduled-send a single prepared item with the bound caption through the deferred-attachment flow. */
    fun scheduleAttachmentComposer(scheduledAtMs: Long) {
        // Only one file can be scheduled. Several items show a notice and stay in the composer; a
        // request already in flight also leaves them untouched.
        if (scheduledMessageRepository == null) return
        val entries = composerPrepared.values.toList()
        if (entries.isEmpty()) return
        if (entries.size > 1) {
            _uiState.value = _uiState.value.copy(
                attachmentError = ChatDetailNotice.ScheduleSingleFileOnly,
            )
            logBase(
                "iNow",
                "event=schedule_attachment_composer_rejected reason=multi_not_supported count=${entries.size}",
            )
            return
        }
        val entry = entries.single()
        val caption = _uiState.value.attachmentComposerCaption.trim()
        val roomId = _uiState.value.roomId
        if (_uiState.value.scheduleSendInFlight) return
        _uiState.value = _uiState.value.copy(
            scheduleSendInFlight = true,
        )
        // The sender name comes from the member list, or is empty when the user is not in it.
        val myId = _uiState.value.currentUserId
        val myName =
            _uiState.value.members.firstOrNull { it.userId == myId }?.name ?: ""
        val replyToId = _uiState.value.replyingTo?.id
        composerPrepared.clear()
        _uiState.value = _uiState.value.copy(
            attachmentComposerItems = emptyList(),
            attachmentComposerCaption = "",
        )
        viewModelScope.launch {
            scheduleAttachmentComposerEntry(
                entry = entry,
                roomId = roomId,
                mySenderId = myId,
                mySenderName = myName,
                caption = caption,
                replyToId = replyToId,
                scheduledAtMs = scheduledAtMs,
            )
        }
    }

    /**
     * Schedules [file] with [caption] through the scheduled-message repository and reports success
     * through [onSuccess]; failures clear the in-flight flag and set a notice in the UI state.
     */
    internal suspend fun runScheduleAttachment(
        roomId: String,
        senderId: String,
        senderName: String,
        caption: String,
        replyToId: String?,
        scheduledAtMs: Long,
        file: File,
        mimeType: String,
        mediaType: String,
        onSuccess: (ScheduleMessageResult.Success) -> Unit,
    ) {
        val scheduledRepo = scheduledMessageRepository ?: return
        try {
            // A new idempotency key is made for each call of this function.
            val idempotencyKey = UUID.randomUUID().toString()
            val result = scheduledRepo.scheduleWithAttachment(
                roomId,
                senderId,
                senderName,
                caption,
                replyToId,
                scheduledAtMs,
                file,
                mimeType,
                mediaType,
                idempotencyKey,
            )
            // On success the in-flight flag is left for onSuccess to clear. Errors map 413, 403
            // and 400 to their own notices and any other code to the generic one; an exception
            // gives the network notice.
            when (result) {
                is ScheduleMessageResult.Success -> {
                    onSuccess(result)
                }

                is ScheduleMessageResult.Error -> {
                    _uiState.value = _uiState.value.copy(
                        scheduleSendInFlight = false,
                        attachmentError = when (result.httpCode) {
                            413 -> ChatDetailNotice.ScheduleFileTooLarge
                            403 -> ChatDetailNotice.ScheduleNoAccess
                            400 -> ChatDetailNotice.SchedulePastTime
                            else -> ChatDetailNotice.ScheduleAttachmentFailed
                        },
                    )
                    logBase("iNow", "event=schedule_attachment_failed code=${result.httpCode}")
                }
            }
        } catch (e: Throwable) {
            _uiState.value = _uiState.value.copy(
                scheduleSendInFlight = false,
                attachmentError = ChatDetailNotice.NetworkError,
            )
            logBase("iNow", "event=schedule_attachment_exception err=${e.message}")
        }
    }

    /**
     * Sends [item] as an attachment to the current room. Does nothing without a context or when
     * the GIF has no full URL.
     */
    open fun sendGif(item: GifItem) {
        val ctx = appContext ?: return
        val roomId = _uiState.value.roomId
        // A GIF without a full URL is ignored before anything is logged.
        if (item.fullUrl.isBlank()) return
        logBase("iNow", "event=gif_send_start room_id=$roomId gif_id=${item.id}")
        viewModelScope.launch {
            sendGifFlow(ctx, item, roomId)
        }
    }

    /** Downloads [item] into the cache on the IO dispatcher. */
    internal suspend fun downloadGifToCache(ctx: Context, item: GifItem): File? = withContext(Dispatchers.IO) {
        downloadGifBody(item, ctx)
    }

    /** Sends the bundled sticker at [assetPath] to the current room; blank paths are ignored. */
    open fun sendSticker(assetPath: String) {
        val ctx = appContext ?: return
        val roomId = _uiState.value.roomId
        // Blank paths are dropped after the context check, before the send is logged.
        if (assetPath.isBlank()) return
        logBase("iNow", "event=sticker_send_start room_id=$roomId asset=$assetPath")
        viewModelScope.launch { sendStickerFlow(ctx, assetPath, roomId) }
    }

    /** Copies the sticker asset at [assetPath] into the cache on the IO dispatcher. */
    internal suspend fun copyStickerAssetToCache(ctx: Context, assetPath: String): File? = withContext(Dispatchers.IO) {
        copyStickerAssetBody(assetPath, ctx)
    }


    /**
     * Sends one composer entry as its own message with [caption]; [silent] sends it silently.
     */
    private fun sendAttachmentComposerSingle(entry: ComposerEntry, caption: String, roomId: String, silent: Boolean = false) {
        viewModelScope.launch {
            sendAttachmentComposerSingleFlow(entry, caption, roomId, silent)
        }
    }

    private fun sendAttachmentComposerGroup(
        entries: List<ComposerEntry>,
        caption: String,
        roomId: String,
    ) {
        // The reply target is captured before the launch, so clearing it meanwhile does not change
        // the album's reply.
        val replyTo = _uiState.value.replyingTo
        val replyToId = replyTo?.id
        logBase(
            "iNow",
            "event=album_send_started room_id=$roomId count=${entries.size} caption_length=${caption.length} reply_to_id=$replyToId",
        )
        viewModelScope.launch {
            sendAttachmentComposerGroupFlow(entries, roomId, caption, replyToId, replyTo)
        }
    }

    // -----------------------------------------------------------------------
    // Shared attachment send path
    // -----------------------------------------------------------------------

    open fun prepareAttachmentDraft(uri: Uri) {
        val ctx = appContext ?: return
        viewModelScope.launch {
            prepareAttachmentDraftFlow(ctx, uri)
        }
    }

    open fun sendPreparedAttachment(caption: String, silent: Boolean = false) {
        // The draft's local id is reused, or draft-<uuid> is made when no draft is shown; without
        // prepared media nothing is sent.
        val prepared = preparedAttachmentDraft ?: return
        val roomId = _uiState.value.roomId
        val draftLocalId = _uiState.value.attachmentDraft?.localId ?: "draft-${UUID.randomUUID()}"
        viewModelScope.launch {
            sendPreparedAttachmentFlow(prepared, caption, roomId, silent, draftLocalId)
        }
    }

    open fun clearAttachmentDraft() {
        val roomId = _uiState.value.roomId
        // Returns without cleanup when no draft is shown or it has no local id, even if prepared
        // media exists.
        val attachment = _uiState.value.attachmentDraft ?: return
        val localId = attachment.localId ?: return
        preparedAttachmentDraft?.cleanup()
        preparedAttachmentDraft = null
        _uiState.value = _uiState.value.copy(attachmentDraft = null)
        logBase("iNow", "event=chat_attachment_draft_cleared room_id=$roomId local_id=$localId")
    }

    fun scheduleCurrentDraftWithAttachment(scheduledAtMs: Long) {
        // Without prepared media a not-ready notice is shown; a request already in flight returns
        // quietly.
        if (scheduledMessageRepository == null) return
        val prepared = preparedAttachmentDraft
        if (prepared == null) {
            _uiState.value = _uiState.value.copy(
                scheduleError = ChatDetailNotice.ScheduleFileNotReady
            )
            return
        }
        if (_uiState.value.scheduleSendInFlight) return
        _uiState.value = _uiState.value.copy(scheduleSendInFlight = true)

        val state = _uiState.value
        val senderId = state.currentUserId
        val senderName = state.members.find { it.userId == senderId }?.name ?: ""
        // The composer text, trimmed, becomes the caption of the scheduled attachment.
        val text = state.messageText.trim()
        val replyToId = state.replyingTo?.id

        viewModelScope.launch {
            scheduleDraftWithAttachment(
                senderId = senderId,
                senderName = senderName,
                text = text,
                replyToId = replyToId,
                scheduledAtMs = scheduledAtMs,
                attachment = prepared
            )
        }
    }

    internal fun setUploadProgress(localId: String, pct: Int) {
        val current = _uiState.value.mediaUploadProgress
        // Equal values are skipped, so upload ticks emit state only on change.
        if (current[localId] == pct) return
        _uiState.value = _uiState.value.copy(
            mediaUploadProgress = current + (localId to pct)
        )
    }

    internal fun clearUploadProgress(localId: String) {
        val current = _uiState.value.mediaUploadProgress
        if (localId !in current) return
        _uiState.value = _uiState.value.copy(mediaUploadProgress = current - localId)
    }

    /**
     * Records preview and full paths for a message. A full file under cacheDir is moved to
     * filesDir/chat_media when possible, and a preview that shared its path follows the move. A
     * pending document is opened, then a non-empty file is archived on IO.
     */
    internal fun registerLocalMediaCache(
        messageId: String,
        previewPath: String?,
        fullPath: String?,
        mediaKind: String = "video",
        mimeType: String? = null,
        displayName: String? = null
    ) {
        val context = appContext ?: return
        val cacheDirPath = context.cacheDir.absolutePath
        val resolvedFullPath = fullPath
            ?.takeIf { it.startsWith(cacheDirPath) }
            ?.let { promoteToFilesDirIfPossible(messageId, it, displayName) }
            ?: fullPath
        // E.g. preview and full both /cache/a.jpg, moved to chat_media: the preview path becomes
        // the moved path too; distinct preview paths stay as given.
        val resolvedPreviewPath = if (previewPath == fullPath) resolvedFullPath else previewPath
        val current = _uiState.value
        _uiState.value = current.copy(
            inlineImagePreviewPaths = if (resolvedPreviewPath != null) current.inlineImagePreviewPaths + (messageId to resolvedPreviewPath) else current.inlineImagePreviewPaths,
            cachedMediaPaths = if (resolvedFullPath != null) current.cachedMediaPaths + (messageId to resolvedFullPath) else current.cachedMediaPaths
        )

        // Документ ожидал открытия: передаём путь и MIME-тип для открытия
        if (resolvedFullPath != null && messageId == _uiState.value.pendingDocumentOpenId) {
            _uiState.value = _uiState.value.copy(
                pendingDocumentOpenId = null,
                attachmentToOpenPath = resolvedFullPath,
                attachmentToOpenMimeType = mimeType ?: _uiState.value.attachmentToOpenMimeType
            )
        }

        if (resolvedFullPath == null) return
        val file = File(resolvedFullPath)
        // Missing or empty files are neither archived nor passed on; the state paths above are
        // already recorded.
        if (!file.exists() || file.length() == 0L) return

        val archiver = mediaArchiver ?: return
        viewModelScope.launch(Dispatchers.IO) {
            archiveLocalMedia(messageId, mediaKind, archiver, file, displayName = displayName, mimeType = mimeType)
        }
    }

    /**
     * Переносит [sourcePath] в [Context.getFilesDir]/chat_media.
     * Возвращает новый путь или null, если что-то пошло не так (тогда вызывающий код
     * остаётся на исходном пути).
     *
     * Именование: <messageId>_<safeBasename>.<ext>.
     */
    private fun promoteToFilesDirIfPossible(messageId: String, sourcePath: String, displayName: String?): String? {
        val context = appContext ?: return null
        return runCatching {
            val source = File(sourcePath)
            // A return inside runCatching leaves the whole function with null.
            if (!source.isFile || source.length() == 0L) return null
            val dir = File(context.filesDir, "chat_media")
            dir.mkdirs()
            val safeName = (displayName ?: source.name)
            // The extension is the text after the last dot, or bin when blank or longer than 6.
            // E.g. Report 1.PDF gives <id>_report_1.PDF, and a name without a dot such as notes
            // gives <id>_attachment.bin.
            val extension = safeName.substringAfterLast('.', "")
                .ifBlank { "bin" }
                .takeIf { it.length <= 6 } ?: "bin"
            val baseHint = safeName.substringBeforeLast('.', "attachment")
                .lowercase(Locale.ROOT)
                .replace(Regex("[^a-z0-9_-]"), "_")
                .take(32)
                .ifBlank { "attachment" }
            val target = File(dir, "${messageId}_$baseHint.$extension")
            if (target.exists() && target.length() > 0L) {
                // Идемпотентность: если файл уже перемещён прошлым вызовом — отдаём его путь.
                return@runCatching target.absolutePath
            }
            // Сначала пробуем renameTo; если не вышло — копируем и удаляем исходник.
            if (source.renameTo(target)) {
                logBase("iNow", "event=sender_media_persisted_to_filesdir msg_id=$messageId path=${target.absolutePath} bytes=${target.length()}")
                return@runCatching target.absolutePath
            }
            source.inputStream().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            if (target.exists() && target.length() > 0L) {
                // A source that cannot be deleted after copying is left in place without error.
                runCatching { source.delete() }
                logBase("iNow", "event=sender_media_persisted_to_filesdir msg_id=$messageId path=${target.absolutePath} bytes=${target.length()} via=copy")
                target.absolutePath
            } else null
        }.onFailure { error ->
            logBase("w", "event=sender_media_persist_failed msg_id=$messageId source=$sourcePath err=${error.message}")
        }.getOrNull()
    }

    open fun startVoiceRecording() {
        val recorder = voiceRecorder ?: return
        logBase(
            "iNow",
            "event=chat_voice_record_start_request room_id=${_uiState.value.roomId} already_recording=${_uiState.value.isRecording}"
        )
        // Refused while a voice recording runs, or while a video note is recording.
        if (_uiState.value.isRecording) return
        if (_uiState.value.isRecordingVideoNote) {
            logBase("iNow", "event=chat_voice_record_blocked reason=video_note_active")
            return
        }
        val path = recorder.start()
        logBase(
            "iNow",
            "event=chat_voice_record_started path=${path ?: "null"} state=${recorder.state.value::class.simpleName}"
        )
    }

    open fun cancelVoiceRecording() {
        logBase(
            "iNow",
            "event=chat_voice_record_cancel was_recording=${_uiState.value.isRecording}"
        )
        voiceRecorder?.cancel()
    }

    open fun lockVoiceRecording() {
        logBase(LOG_LEVEL, "event=chat_voice_record_lock")
        voiceRecorder?.lock()
    }

    open fun finishVoiceRecording() {
        val recorder = voiceRecorder ?: return
        logBase(
            LOG_LEVEL,
            "event=chat_voice_record_finish_request was_recording=${_uiState.value.isRecording} duration_ms=${_uiState.value.recordingDurationMs}"
        )
        // A null result is logged as too short or silent, and nothing is sent.
        val result = recorder.stop()
        if (result == null) {
            logBase(LOG_LEVEL, "event=chat_voice_record_stop_null reason=too_short_or_no_audio")
            return
        }
        uploadVoiceRecording(result)
    }

    open fun stopVoiceRecordingToPreview() {
        val recorder = voiceRecorder ?: return
        val result = recorder.stop()
        if (result == null) {
            logBase(LOG_LEVEL, "event=chat_voice_preview_stop_null reason=too_short_or_no_audio")
            return
        }
        // The draft is kept for preview instead of sending; the path and duration drive the
        // preview UI.
        pendingVoiceDraft = result
        _uiState.value = _uiState.value.copy(
            voiceDraftDurationMs = result.durationMs.toLong(),
            voiceDraftPath = result.file.absolutePath,
        )
        logBase(LOG_LEVEL, "event=chat_voice_preview_ready duration_ms=${result.durationMs} size_bytes=${result.file.length()}")
    }

    open fun playPauseVoiceDraft() {
        val player = voicePlayer ?: return
        val draft = pendingVoiceDraft ?: return
        // A preview already loaded in the player toggles pause; otherwise playback starts from the
        // draft file.
        if (player.isActive(VOICE_DRAFT_PREVIEW_ID)) {
            player.pauseOrResume()
        } else {
            logBase(LOG_LEVEL, "event=chat_voice_preview_play duration_ms=${draft.durationMs}")
            player.play(VOICE_DRAFT_PREVIEW_ID, draft.file.absolutePath)
        }
    }

    open fun discardVoiceDraft() {
        logBase(LOG_LEVEL, "event=chat_voice_preview_discard")
        // The player is released only if it holds the preview, so another message's playback is
        // left alone.
        voicePlayer?.takeIf { it.isActive(VOICE_DRAFT_PREVIEW_ID) }?.let { runCatching { it.release() } }
        pendingVoiceDraft?.let { runCatching { it.file.delete() } }
        pendingVoiceDraft = null
        _uiState.value = _uiState.value.copy(voiceDraftPath = null, voiceDraftDurationMs = 0L)
    }

    open fun sendVoiceDraft() {
        val draft = pendingVoiceDraft ?: return
        // The preview UI is cleared before the upload starts, so a second tap finds no draft.
        voicePlayer?.takeIf { it.isActive(VOICE_DRAFT_PREVIEW_ID) }?.let { runCatching { it.release() } }
        pendingVoiceDraft = null
        _uiState.value = _uiState.value.copy(voiceDraftPath = null, voiceDraftDurationMs = 0L)
        logBase(LOG_LEVEL, "event=chat_voice_preview_send duration_ms=${draft.durationMs}")
        uploadVoiceRecording(draft)
    }

    private fun uploadVoiceRecording(result: VoiceRecorder.VoiceRecordingResult) {
        val roomId = _uiState.value.roomId
        // The recorder's own MIME type is sent with the file.
        val mimeToUpload = result.mimeType
        logBase(LOG_LEVEL, "event=chat_voice_recorded room_id=$roomId duration_ms=${result.durationMs} size_bytes=${result.file.length()} mime=$mimeToUpload")
        viewModelScope.launch { sendVoiceRecording(roomId, result, mimeToUpload) }
    }

    /**
     * In order: toggle the active message; else play a local copy, marking receipt for others'
     * messages; else report unavailable without a URL; else download first and play.
     */
    open fun toggleVoicePlayback(message: Message) {
        val player = voicePlayer ?: return
        val hasUrl = !message.mediaUrl.isNullOrBlank()
        logBase(LOG_LEVEL, "event=chat_voice_play_tap message_id=${message.id} has_url=$hasUrl url_prefix=${message.mediaUrl?.take(60) ?: "null"}")
        if (player.isActive(message.id)) {
            logBase(LOG_LEVEL, "event=chat_voice_play_toggle message_id=${message.id} action=pauseOrResume")
            player.pauseOrResume()
            return
        }
        val localFile = findLocalVoiceCopy(message.id)
        if (localFile != null) {
            logBase(LOG_LEVEL, "event=chat_voice_play_start message_id=${message.id} source=local_file")
            if (message.senderId != _uiState.value.currentUserId) {
                runCatching { mediaReceiptSender?.markReceived(message.id) }
            }
            player.play(message.id, Uri.fromFile(localFile).toString())
            return
        }
        if (message.mediaUrl.isNullOrBlank()) {
            logBase(LOG_LEVEL, "event=chat_voice_play_unavailable message_id=${message.id}")
            _uiState.value = _uiState.value.copy(error = ChatDetailNotice.FileUnavailable)
            return
        }
        logBase(LOG_LEVEL, "event=chat_voice_play_download_first message_id=${message.id}")
        ensureVoiceDurableCopy(message, playWhenReady = true)
    }

    private fun findLocalVoiceCopy(messageId: String): File? {
        val context = appContext ?: return null
        // A path in state is used only when the file exists and is non-empty; otherwise the disk
        // cache is searched.
        _uiState.value.cachedMediaPaths[messageId]?.let { path ->
            File(path).takeIf { it.exists() && it.length() > 0L }?.let { return it }
        }
        return findCachedChatMedia(context, messageId)?.takeIf { it.length() > 0L }
    }

    internal fun persistOwnVoiceRecording(messageId: String, source: File) {
        // Without an app context the recording is not copied; the copy runs on IO.
        val context = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            persistVoiceCopy(context, source, messageId)
        }
    }

    private fun ensureVoiceDurableCopy(message: Message, playWhenReady: Boolean = false) {
        // Without a context it can only stream, and only when asked to play. The id guard below
        // keeps one download per message.
        val context = appContext ?: if (playWhenReady) {
            playVoiceStreamFallback(message)
            return
        } else {
            return
        }
        if (!voiceDurableCopyLoads.add(message.id)) return
        viewModelScope.launch {
            loadVoiceDurableCopy(message.id, playWhenReady, message, context)
        }
    }

    internal fun playVoiceStreamFallback(message: Message) {
        val player = voicePlayer ?: return
        // Streams directly from the joined URL; a message without a URL plays nothing.
        val url = message.mediaUrl?.takeIf { it.isNotBlank() } ?: return
        val fullUrl = absolutizeMediaUrl(url)
        logBase(LOG_LEVEL, "event=chat_voice_play_start message_id=${message.id} url_host=${fullUrl.substringAfter("//").substringBefore("/")} source=stream_fallback")
        player.play(message.id, fullUrl)
    }

    open fun cycleVoicePlaybackSpeed() {
        voicePlayer?.cycleSpeed()
    }

    fun toggleVideoNoteMode() {
        val state = _uiState.value
        val newMode = !state.isVideoNoteMode
        // Only switches the composer's mode; recording starts separately.
        logBase(LOG_LEVEL, "event=video_note_toggle_mode new_mode=$newMode")
        _uiState.value = _uiState.value.copy(isVideoNoteMode = newMode)
    }

    fun startVideoNote() {
        // Only flips the UI into recording; the recorder itself starts in bindVideoNotePreview's
        // onReady once the camera is bound. Blocked while a voice recording runs.
        if (videoNoteRecorder == null || _uiState.value.isRecordingVideoNote) return
        if (_uiState.value.isRecording) {
            logBase(LOG_LEVEL, "event=video_note_blocked reason=voice_active")
            return
        }
        logBase(LOG_LEVEL, "event=video_note_start_request room_id=${_uiState.value.roomId.take(8)}")
        _uiState.value = _uiState.value.copy(isRecordingVideoNote = true, videoNoteDurationMs = 0L)
    }

    // ─── video note (кружок) ───

    fun bindVideoNotePreview(owner: LifecycleOwner, surfaceProvider: Preview.SurfaceProvider) {
        val recorder = videoNoteRecorder ?: return
        val context = appContext ?: return
        // A second bind while bound is ignored; the flag is set before binding, so a quick repeat
        // tap is refused too.
        if (videoNoteBound) return
        videoNoteBound = true
        // Без разрешения на микрофон кружок пишется без звука.
        val hasAudio = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        logBase("iNow", "event=video_note_bind_request has_audio=$hasAudio")
        recorder.bind(
            lifecycleOwner = owner,
            surfaceProvider = surfaceProvider,
            onReady = {
                if (!videoNoteBound) {
                    runCatching { recorder.release() }
                    return@bind
                }
                logBase("iNow", "event=video_note_bound starting_record=true has_audio=$hasAudio")
                recorder.start(recordAudio = hasAudio)
            },
            onError = { failure ->
                logBase(
                    "iNow",
                    "event=video_note_bind_error type=${failure.javaClass.simpleName} " +
                        "message=${failure.message}",
                )
                videoNoteBound = false
                runCatching { recorder.release() }
                _uiState.value = _uiState.value.copy(
                    error = ChatDetailNotice.CameraUnavailable,
                    isVideoNoteMode = false,
                    isRecordingVideoNote = false,
                    videoNoteDurationMs = 0L,
                )
            },
        )
    }

    fun finishVideoNote() {
        val state = _uiState.value
        logBase(
            "iNow",
            "event=video_note_finish_request duration_ms=${state.videoNoteDurationMs}",
        )
        // Stopping leads to the Finished state, whose collector in init sends the note.
        videoNoteRecorder?.stop()
    }

    fun cancelVideoNote() {
        val recorder = videoNoteRecorder ?: return
        val current = _uiState.value
        logBase("iNow", "event=video_note_cancel duration_ms=${current.videoNoteDurationMs}")
        // After cancel, the binding is kept unless the recorder is back in Idle.
        recorder.cancel()
        // Привязку сбрасываем, только если рекордер вернулся в Idle.
        if (recorder.state.value is VideoNoteRecorder.State.Idle) videoNoteBound = false
        _uiState.value = _uiState.value.copy(
            isRecordingVideoNote = false,
            videoNoteDurationMs = 0L,
        )
    }

    internal fun sendVideoNote(result: VideoNoteRecorder.Result) {
        // Without an app context the finished note is not sent.
        val context = appContext ?: return
        val roomId = _uiState.value.roomId
        logBase(
            "iNow",
            "event=video_note_recorded room_id=${roomId.take(8)} duration_ms=${result.durationMs} " +
                "raw_bytes=${result.file.length()}",
        )
        viewModelScope.launch { sendVideoNoteWork(context, result, roomId) }
    }

    // ─── round video (кружок) ───

    fun roundVideoPlayerInstance(): Player =
        requireNotNull(roundVideoPlayer) { "roundVideoPlayer \u043d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u043d \u0445\u043e\u0441\u0442\u043e\u043c" }.getPlayer()

    /**
     * Тап по кружку: если он уже развёрнут для этого сообщения — пауза/воспроизведение,
     * иначе разворачиваем плеер с этим сообщением.
     */
    fun tapRoundVideo(message: Message) {
        val player = roundVideoPlayer ?: return
        val state = _uiState.value
        // A tap on the expanded, active note only toggles play and pause.
        if (state.roundVideoActiveId == message.id && state.roundVideoExpanded) {
            val isPlaying = player.togglePlayPause()
            logBase(
                "iNow",
                "event=round_video_tap_playpause message_id=${message.id.take(8)} " +
                    "playing=$isPlaying",
            )
            return
        }
        // The base hook returns null, so without a subclass override every expand attempt shows
        // the unavailable notice.
        val source = resolveRoundPlaybackUri(message) ?: run {
            logBase(
                "iNow",
                "event=round_video_no_uri message_id=${message.id.take(8)}",
            )
            _uiState.value = _uiState.value.copy(error = ChatDetailNotice.VideoNoteUnavailable)
            return
        }
        player.expand(sourceId = message.id, uri = source)
        logBase(
            "iNow",
            "event=round_video_tap_expand message_id=${message.id.take(8)} " +
                "uri_scheme=${source.substringBefore("://", "?")}",
        )
    }

    fun pauseRoundVideoForBackground() {
        roundVideoPlayer?.pauseForBackground()
    }

    fun resumeRoundVideo() {
        roundVideoPlayer?.resume()
    }

    internal fun absolutizeMediaUrl(url: String): String {
        // Any URL starting with http, which includes https, is kept; others are joined to the base
        // with one slash, e.g. a base ending in / plus /media/1.
        return if (url.startsWith("http")) url else mediaBaseUrl.trimEnd('/') + url
    }

    // ─── lifecycle ───

    override fun onCleared() {
        // Cleanup order matters: the prepared draft, the draft save, the voice files, the players
        // and the socket all run before super.onCleared cancels viewModelScope.
        preparedAttachmentDraft?.let(PreparedChatMedia::cleanup)
        preparedAttachmentDraft = null

        val eligible = _uiState.value.messageText
        val editing = _uiState.value.editingMessage
        // The draft is saved only outside edit mode, and only when it changed since the last known
        // save.
        if (editing == null && eligible != lastPersistedDraft) {
            // viewModelScope отменяется в super.onCleared() ниже, поэтому
            // черновик сохраняем в отдельном scope на Dispatchers.IO.
            val repo = chatRepository
            if (repo != null) {
                val roomIdSnapshot = roomId
                val draftSnapshot = eligible
                CoroutineScope(Dispatchers.IO).launch {
                    persistDraft(repo, roomIdSnapshot, draftSnapshot)
                }
            }
        }
        pendingVoiceDraft?.let { runCatching { it.file.delete() } }
        pendingVoiceDraft = null
        // Each release is wrapped, so one failing player does not stop the others from being
        // released.
        runCatching { voiceRecorder?.cancel() }
        runCatching { voicePlayer?.release() }
        runCatching { videoNoteRecorder?.release() }
        runCatching { roundVideoPlayer?.release() }
        // The socket is closed before super.onCleared cancels viewModelScope.
        disconnectWebSocket()
        super.onCleared()
    }

    /** Расширить окно отображаемых сообщений на 30. */
    protected fun growVisibleWindow() {
        // Adds one page of 30 rows; collectRoomMessages then queries the cache again with the
        // larger limit.
        val current = visibleLimit.value
        val next = current + 30
        if (next == current) return
        visibleLimit.value = next
        logBase("i", "event=chat_visible_window_grow from=$current to=$next")
    }

    /**
     * Привести [visibleLimit] к размеру, чтобы окно содержало [unreadCount]
     * свежих сообщений (не больше 500). Используется до подписки в
     * [subscribeToRoomMessages].
     */
    protected fun ensureAnchoredWindow(unreadCount: Int) {
        // E.g. 12 unread give 42, left alone when visibleLimit is already 60; 600 unread give 500.
        // Zero or negative counts change nothing.
        if (unreadCount <= 0) return
        val required = (unreadCount + 30).coerceAtMost(ANCHORED_WINDOW_CAP)
        if (required <= visibleLimit.value) return
        visibleLimit.value = required
        logBase(
            "iNow",
            "event=chat_visible_window_grow reason=unread_anchor " +
                "to=$required unread=$unreadCount capped=${unreadCount + 30 > ANCHORED_WINDOW_CAP}",
        )
    }

    /** Подписка на сообщения комнаты. */
    protected fun subscribeToRoomMessages(limit: Int = INITIAL_VISIBLE_LIMIT) {
        // Without a repository or room id, nothing is subscribed and the skip hook gets the
        // reason.
        val repo = chatRepository ?: run {
            onSubscribeSkipped("repo_null")
            return
        }
        if (roomId.isEmpty()) {
            onSubscribeSkipped("empty_room_id")
            return
        }
        if (limit != INITIAL_VISIBLE_LIMIT) visibleLimit.value = limit
        // Окно должно вместить непрочитанные сообщения.
        ensureAnchoredWindow(warmInitial.unreadCount)
        // Без якоря непрочитанных растим окно до сохранённой позиции прокрутки.
        val savedScroll = warmInitial.initialScrollIndex
        // Only without an unread anchor: e.g. a saved index of 100 grows the window to 130, capped
        // at 500.
        if (warmInitial.firstUnreadMessageId == null && savedScroll > 0) {
            val required = (savedScroll + 30).coerceAtMost(ANCHORED_WINDOW_CAP)
            if (required > visibleLimit.value) {
                visibleLimit.value = required
                logBase(
                    "iNow",
                    "event=chat_visible_window_grow reason=saved_scroll to=$required " +
                        "saved_idx=$savedScroll capped=${savedScroll + 30 > ANCHORED_WINDOW_CAP}",
                )
            }
        }
        // Anchor resolution, flow collection and socket and REST watching run as three coroutines;
        // visibleLimit is already final when collectRoomMessages first reads it.
        viewModelScope.launch { resolveUnreadAnchor() }
        viewModelScope.launch { collectRoomMessages(repo, roomId) }
        viewModelScope.launch { watchRoomMessages(roomId, repo) }
    }

    /**
     * Takes the room's read mark as it stood at open (the warm read), before this open marks the
     * room read, then sets the unread divider above the first message from others after it, once
     * the first messages and the user id are in state.
     */
    private suspend fun resolveUnreadAnchor() {
        // The read mark comes from the warm read, taken before this open marks the room read.
        val lastReadAtOpen = warmInitial.lastReadAtOpen
        onUnreadAnchorSnapshot(lastReadAtOpen)
        // Suspends until state holds messages and a user id.
        val state = _uiState.first { it.messages.isNotEmpty() && it.currentUserId.isNotEmpty() }
        // indexOfFirst gives -1 when the mark is missing or null, so drop(0) takes every row. E.g.
        // a mark at index 4 of 10 takes rows 5..9, minus own and deleted ones.
        val unread = state.messages.drop(state.messages.indexOfFirst { it.id == lastReadAtOpen } + 1)
            .filter { it.senderId != state.currentUserId && !it.isDeleted }
        if (unread.isNotEmpty()) {
            _uiState.update { it.copy(firstUnreadMessageId = unread.first().id, unreadCountAtOpen = unread.size) }
        }
        onUnreadAnchorResolved(unread.firstOrNull()?.id, lastReadAtOpen, state.messages.size)
    }

    /** Скрыть разделитель непрочитанных и заморозить якорь. */
    fun dismissUnreadDivider() {
        // Freezes first, so the divider stays gone even when there is none to hide.
        freezeUnreadAnchor("dismissed")
        val s = _uiState.value
        if (s.firstUnreadMessageId == null) return
        _uiState.value = s.copy(firstUnreadMessageId = null, unreadCountAtOpen = 0)
    }

    /** UI-сигнал: пользователь активно проскроллил ленту («тронул чат»). */
    fun markUserScrolledChat() {
        freezeUnreadAnchor("user_scroll")
    }

    private fun freezeUnreadAnchor(reason: String) {
        // Logs only on the first freeze; later reasons are ignored.
        if (unreadAnchorFrozen) return
        unreadAnchorFrozen = true
        logBase("i", "event=unread_anchor_frozen open_id=$openId reason=$reason")
    }

    /**
     * Merges a cache emission, oldest first, into the list while keeping row order, UI enrichments
     * and the monotonic status. New rows are sorted in, and temporary rows are swapped for their
     * server rows.
     */
    protected open fun mergeFlowIntoMessages(flowMessages: List<Message>) {
        val current = _uiState.value.messages
        // An empty emission empties the list too, along with messageIds.
        if (flowMessages.isEmpty()) {
            if (current.isEmpty()) return
            messageIds.clear()
            _uiState.value = _uiState.value.copy(messages = emptyList())
            onFlowMerged(addedCount = 0, updatedCount = 0, hydrate = false)
            return
        }
        // Newest-first view of the emission; the lookups and the new-row filter use it.
        val flowDesc = flowMessages.asReversed()
        // Nothing shown yet: the flow becomes the whole list, oldest first as the cache gives it.
        if (current.isEmpty()) {
            messageIds.clear()
            for (m in flowMessages) messageIds.add(m.id)
            val withReplies = ChatMessageUtils.hydrateReplyPreviews(flowMessages)
            _uiState.value = _uiState.value.copy(
                messages = ChatMessageUtils.calculateReplyCounts(withReplies),
                isLoading = false
            )
            onFlowMerged(addedCount = flowMessages.size, updatedCount = 0, hydrate = true)
            return
        }
        // Flow rows by server id, and by client id for rows that were sent under a temporary id.
        val flowById = flowDesc.associateBy { it.id }
        val flowByClientId = HashMap<String, Message>()
        for (msg in flowDesc) {
            val cid = msg.clientId
            if (cid != null && cid != msg.id) {
                flowByClientId[cid] = msg
            }
        }
        val merged = ArrayList<Message>(current.size)
        var preservedCount = 0
        var swapCount = 0
        var statusTransitions = 0
        // Each shown row is matched by id; failing that, by client id when the row was still
        // listed under a temporary id.
        for (existing in current) {
            var resolved: Message? = existing
            var fromFlow = flowById[existing.id]
            if (fromFlow == null) {
                val promoted = flowByClientId[existing.id]
                if (promoted != null) {
                    if (messageIds.contains(promoted.id)) {
                        // The server row is already listed, so the temporary row is dropped.
                        messageIds.remove(existing.id)
                        swapCount++
                        resolved = null
                    } else {
                        // The temporary row is replaced by the server row.
                        messageIds.remove(existing.id)
                        messageIds.add(promoted.id)
                        swapCount++
                        fromFlow = promoted
                    }
                }
            }
            if (fromFlow != null) {
                val preserved = preserveUiEnrichment(existing, fromFlow)
                if (preserved != existing) preservedCount++
                if (existing.status != preserved.status) statusTransitions++
                resolved = preserved
            }
            if (resolved != null) {
                merged += resolved
            }
        }
        // Flow rows whose id is not in messageIds yet are new.
        val remainingFlow = flowDesc.filter { it.id !in messageIds }
        // State is written only when something was added, enriched or swapped; a pure repeat
        // leaves state untouched.
        if (remainingFlow.isNotEmpty() || preservedCount > 0 || swapCount > 0) {
            if (swapCount > 0) {
                logBase("iNow", "event=outbox_pending_swap count=$swapCount")
            }
            if (statusTransitions > 0) {
                onFlowStatusChanges(statusTransitions)
            }
            for (m in remainingFlow) messageIds.add(m.id)
            // A new message from another user that the chat socket's sync stored before this room's
            // socket brought it is read as that frame's would be: the frame now counts as repeated.
            val newestShown = current.maxOfOrNull { it.seq } ?: 0L
            // E.g. with the newest shown seq at 120, a new row from another user with seq 121
            // marks the room read while the screen is visible; own rows, or seq 120 and below, do
            // not.
            val arrived = remainingFlow.filter { it.seq > newestShown && it.senderId != _uiState.value.currentUserId }.maxByOrNull { it.seq }
            if (arrived != null && screenVisible) markRoomAsReadAsync("flow", arrived.id)
            // New flow rows are added and the list is ordered by seq (rows without seq last), then creation time.
            val merged2 = if (remainingFlow.isEmpty()) merged else (merged + remainingFlow).sortedWith(
                compareBy<Message>({ if (it.seq == 0L) Long.MAX_VALUE else it.seq }, { it.createdAt })
            )
            // The sort above puts seq 0 last, e.g. seqs 5, 0, 3 become 3, 5, 0, with creation time
            // breaking ties; reply previews are then filled over the whole list.
            val hydrated = ChatMessageUtils.hydrateReplyPreviews(merged2)
            _uiState.value = _uiState.value.copy(messages = hydrated)
            // The merged hook fires for added rows, or for more than 3 enriched ones, so small
            // refreshes stay quiet.
            if (remainingFlow.isNotEmpty() || preservedCount > 3) {
                onFlowMerged(addedCount = remainingFlow.size, updatedCount = preservedCount, hydrate = false)
            }
        }
    }

    /**
     * Takes the flow version of a message, but keeps media fields and the reply preview from the
     * existing row where the flow lacks them, and ranks the status with
     * [monotonicallyHigherStatus].
     */
    private fun preserveUiEnrichment(existing: Message, fromFlow: Message): Message {
        val mergedStatus = monotonicallyHigherStatus(existing.status, fromFlow.status)
        // While the peer hides receipts, own rows at read are shown as delivered; others' rows
        // keep read.
        val statusFinal: String = if (readReceiptsHiddenByPeer && mergedStatus == "read") {
            if (fromFlow.senderId == _uiState.value.currentUserId) {
                "delivered"
            } else {
                mergedStatus
            }
        } else {
            mergedStatus
        }
        // The flow's reply wins, unless it only repeats the same message id with no name and no
        // content; then the existing preview is kept.
        val mergedReply = when {
            fromFlow.replyTo != null -> {
                val flowReply = fromFlow.replyTo
                val existingReply = existing.replyTo
                if (existingReply != null && existingReply.messageId == flowReply!!.messageId &&
                    flowReply.senderName.isNullOrEmpty() && flowReply.content.isEmpty()
                ) {
                    existingReply
                } else {
                    flowReply
                }
            }
            else -> existing.replyTo
        }
        // The flow is the room's cache, which holds a message's whole reaction set: null there
        // means none, so a removed last reaction clears the row.
        val mergedReactions = fromFlow.reactions
        // Media fields fall back to the existing row when the flow has null; a file size of 0
        // counts as missing.
        return fromFlow.copy(
            mediaUrl = fromFlow.mediaUrl ?: existing.mediaUrl,
            mediaType = fromFlow.mediaType ?: existing.mediaType,
            mediaFileName = fromFlow.mediaFileName ?: existing.mediaFileName,
            mediaMimeType = fromFlow.mediaMimeType ?: existing.mediaMimeType,
            mediaFileSize = if (fromFlow.mediaFileSize > 0) fromFlow.mediaFileSize else existing.mediaFileSize,
            mediaWidth = fromFlow.mediaWidth ?: existing.mediaWidth,
            mediaHeight = fromFlow.mediaHeight ?: existing.mediaHeight,
            mediaBlurHash = fromFlow.mediaBlurHash ?: existing.mediaBlurHash,
            mediaThumbUrl = fromFlow.mediaThumbUrl ?: existing.mediaThumbUrl,
            status = statusFinal,
            replyTo = mergedReply,
            reactions = mergedReactions,
            reactionViewedByMe = fromFlow.reactionViewedByMe
        )
    }

    /**
     * Returns the higher ranked of two delivery statuses. An existing failed status is kept
     * unless the flow reports sent or later, and a failed status from the flow replaces the
     * existing one.
     */
    private fun monotonicallyHigherStatus(existing: String, fromFlow: String): String {
        // E.g. delivered and read give read; read and sent give read; failed and sending give
        // failed; failed and sent give sent; sending and failed give failed.
        val a = statusRank(existing)
        val b = statusRank(fromFlow)
        return when {
            // A failed existing row stays failed unless the flow reports sent or later, and this
            // check runs first, so it also wins over a failed flow row.
            a < 0 -> if (b > 0) fromFlow else existing
            b < 0 -> fromFlow
            a >= b -> existing
            else -> fromFlow
        }
    }

    /**
     * Case-insensitive; an unknown status ranks as sent (1).
     */
    private fun statusRank(s: String): Int =
        when (s.lowercase()) {
            "sending" -> 0
            "sent" -> 1
            "delivered" -> 2
            "read" -> 3
            "failed" -> -1
            else -> 1
        }

    /**
     * Schedules the trimmed composer text for [scheduledAtMs]. Does nothing without a scheduled
     * message repository or while a schedule request is in flight; empty text sets a notice.
     */
    fun scheduleCurrentDraft(scheduledAtMs: Long) {
        // The content is trimmed, and empty text shows a notice before the in-flight check.
        val repo = scheduledMessageRepository ?: return
        val state = _uiState.value
        val content = state.messageText.trim()
        if (content.isEmpty()) {
            _uiState.value = state.copy(scheduleError = ChatDetailNotice.ScheduleTextEmpty)
            return
        }
        if (state.scheduleSendInFlight) return

        _uiState.value = state.copy(scheduleSendInFlight = true)
        val currentUserId = state.currentUserId
        val selfMember = state.members.firstOrNull { it.userId == currentUserId }
        val senderName = selfMember?.name ?: ""
        val replyToId = state.replyingTo?.id

        viewModelScope.launch {
            try {
                repo.schedule(
                    roomId = roomId,
                    content = content,
                    senderId = currentUserId,
                    senderName = senderName,
                    replyToId = replyToId,
                    entities = null,
                    scheduledAtMs = scheduledAtMs
                ).let {
                    // A refusal with an HTTP code gets its own notice; a transport error is thrown
                    // to the network-error notice below.
                    if (it is ScheduleMessageResult.Error) {
                        // Code 0 means no HTTP answer, so it is rethrown to the network-error
                        // notice.
                        if (it.httpCode == 0) throw it.throwable
                        logBase("w", "event=schedule_draft_failed room_id=${roomId.take(8)} code=${it.httpCode}")
                        _uiState.value = _uiState.value.copy(
                            scheduleSendInFlight = false,
                            scheduleError = when (it.httpCode) {
                                400 -> ChatDetailNotice.SchedulePastTime
                                403 -> ChatDetailNotice.ScheduleNoAccess
                                else -> ChatDetailNotice.ScheduleMessageFailed
                            },
                        )
                        return@launch
                    }
                }
                // On success the composer and reply are cleared and the in-flight flag is reset.
                _uiState.value = _uiState.value.copy(
                    messageText = "",
                    replyingTo = null,
                    scheduleSendInFlight = false
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logBase("w", "event=schedule_draft_failed room_id=${roomId.take(8)} err=${e.message}")
                _uiState.value = _uiState.value.copy(
                    scheduleSendInFlight = false,
                    scheduleError = ChatDetailNotice.NetworkError,
                )
            }
        }
    }

    fun openScheduledSheet() {
        _uiState.value = _uiState.value.copy(showScheduledSheet = true)
    }

    fun dismissScheduledSheet() {
        _uiState.value = _uiState.value.copy(showScheduledSheet = false)
    }

    fun openSendOptionsSheet() {
        _uiState.value = _uiState.value.copy(showSendOptionsSheet = true)
    }

    fun dismissSendOptionsSheet() {
        _uiState.value = _uiState.value.copy(showSendOptionsSheet = false)
    }

    fun consumeScheduleError() {
        if (_uiState.value.scheduleError != null) {
            _uiState.value = _uiState.value.copy(scheduleError = null)
        }
    }

    // ── Scheduled messages ──────────────────────────────────────────────────

    /** Cancels scheduled message [id]. No-op without a scheduled-message repository. */
    fun cancelScheduledMessage(id: String) {
        val repo = scheduledMessageRepository ?: return
        viewModelScope.launch {
            // The repository's answer is not read here, in this and the next three
            // scheduled-message actions.
            repo.cancel(id)
        }
    }

    /** Sends scheduled message [id] immediately. No-op without a scheduled-message repository. */
    fun sendScheduledNow(id: String) {
        val repo = scheduledMessageRepository ?: return
        viewModelScope.launch {
            repo.sendNow(id)
        }
    }

    /**
     * Reschedules scheduled message [id] to fire at [newScheduledAtMs].
     * No-op without a scheduled-message repository.
     */
    fun rescheduleScheduledMessage(id: String, newScheduledAtMs: Long) {
        val repo = scheduledMessageRepository ?: return
        viewModelScope.launch {
            repo.update(id, scheduledAtMs = newScheduledAtMs)
        }
    }

    /**
     * Replaces the content of scheduled message [id] with [newContent].
     * No-op without a scheduled-message repository.
     */
    fun editScheduledMessageContent(id: String, newContent: String) {
        val repo = scheduledMessageRepository ?: return
        viewModelScope.launch {
            repo.update(id, content = newContent)
        }
    }

    // ── Translation ─────────────────────────────────────────────────────────

    /**
     * Translates [message] into [targetLang] and stores the result in
     * [BaseChatDetailUiState.translatedTexts] so the bubble can reveal it.
     *
     * On [PremiumRequiredException] the upsell is surfaced via
     * [BaseChatDetailUiState.translateUpsell] instead of an error; any other
     * failure sets [BaseChatDetailUiState.error].
     */
    fun translateMessage(message: Message, targetLang: String = "ru") {
        val messageId = message.id
        val repository = chatRepository ?: return
        viewModelScope.launch {
            // Runs in viewModelScope; the result is dropped if the message left the list
            // meanwhile.
            runCatching { repository.translate(messageId, targetLang) }
                .onSuccess { translated ->
                    // Drop the result if the message was deleted while the
                    // request was in flight.
                    val current = _uiState.value
                    val stillExists = current.messages.any { it.id == messageId }
                    if (!stillExists) return@onSuccess
                    // A successful translation also clears any earlier upsell.
                    _uiState.value = current.copy(
                        translationsByMessageId = current.translationsByMessageId + (messageId to translated.text),
                        // Re-translating brings the text back into view even if
                        // a prior "Hide translation" had collapsed it.
                        hiddenTranslationIds = current.hiddenTranslationIds - messageId,
                        translateUpsell = null,
                    )
                }
                .onFailure { error ->
                    // Premium required: show the upsell instead of an error.
                    if (error is PremiumRequiredException) {
                        _uiState.value = _uiState.value.copy(
                            translateUpsell = TranslateUpsell(
                                reason = error.reason ?: "",
                                requiredPlan = error.requiredPlan ?: "",
                            ),
                        )
                        return@onFailure
                    }

                    // A failure for a message deleted meanwhile is swallowed.
                    val current = _uiState.value
                    val stillExists = current.messages.any { it.id == messageId }
                    if (!stillExists) return@onFailure

                    // An empty model response is ignored silently.
                    if (error.cause is EmptyGeminiResponseException) {
                        return@onFailure
                    }

                    _uiState.value = _uiState.value.copy(
                        error = ChatDetailNotice.Raw(error.message ?: "Ошибка перевода"),
                    )
                }
        }
    }

    /** Clears the translate-upsell sheet state after the user dismisses it. */
    fun consumeTranslateUpsell() {
        _uiState.value = _uiState.value.copy(translateUpsell = null)
    }

    /**
     * Marks [messageId]'s translation as hidden in the UI: [translatedTexts]
     * keeps the stored translation, but [BaseChatDetailUiState.hiddenTranslationIds]
     * gains the id so the bubble renders the original.
     */
    fun hideTranslation(messageId: String) {
        val state = _uiState.value
        _uiState.value = state.copy(
            hiddenTranslationIds = state.hiddenTranslationIds + messageId,
        )
    }

    /**
     * Shows a message's translation again by removing [messageId] from
     * [BaseChatDetailUiState.hiddenTranslationIds]. Counterpart of
     * [hideTranslation].
     */
    fun showTranslation(messageId: String) {
        val state = _uiState.value
        _uiState.value = state.copy(
            hiddenTranslationIds = state.hiddenTranslationIds - messageId,
        )
    }

    // ── Audio transcribe ────────────────────────────────────────────────────

    /**
     * Transcribes voice [message] to text and stores the result in
     * [BaseChatDetailUiState.transcribedTexts] so the bubble can render it
     * inline under the audio controls.
     */
    fun transcribeVoiceMessage(message: Message) {
        val messageId = message.id
        val repository = chatRepository ?: return
        viewModelScope.launch {
            // Transcripts are stored per message id, and a successful one clears any earlier
            // upsell.
            runCatching { repository.transcribe(messageId) }
                .onSuccess { transcribed ->
                    // Drop the transcript if the message was deleted while the
                    // request was in flight.
                    val current = _uiState.value
                    val stillExists = current.messages.any { it.id == messageId }
                    if (!stillExists) return@onSuccess
                    _uiState.value = current.copy(
                        transcribedTexts = current.transcribedTexts + (messageId to transcribed.text),
                        transcribeUpsell = null,
                    )
                }
                .onFailure { error ->
                    // Premium required: show the upsell instead of an error.
                    if (error is PremiumRequiredException) {
                        _uiState.value = _uiState.value.copy(
                            transcribeUpsell = TranscribeUpsell(
                                reason = error.reason ?: "",
                                requiredPlan = error.requiredPlan ?: "",
                            ),
                        )
                        return@onFailure
                    }

                    // A failure for a message deleted meanwhile is swallowed.
                    val current = _uiState.value
                    val stillExists = current.messages.any { it.id == messageId }
                    if (!stillExists) return@onFailure

                    _uiState.value = current.copy(
                        error = ChatDetailNotice.Raw(error.message ?: "Ошибка распознавания речи"),
                    )
                }
        }
    }

    /** Clears the transcribe-upsell sheet state after the user dismisses it. */
    fun consumeTranscribeUpsell() {
        _uiState.value = _uiState.value.copy(transcribeUpsell = null)
    }

    /**
     * Updates the room's allowed reactions on the server and caches the
     * returned reactions menu in [BaseChatDetailUiState.roomReactionsEnabled].
     *
     * On failure, [BaseChatDetailUiState.error] is set.
     */
    fun updateRoomAllowedReactions(
        allowed: List<String>?,
    ) {
        val roomId = _uiState.value.roomId ?: return
        val repository = chatRepository ?: return
        viewModelScope.launch {
            runCatching {
                // The second value of the returned pair becomes the room's reactions, and a
                // success clears any shown error.
                repository.updateRoomSettings(
                    roomId = roomId,
                    allowedReactions = allowed,
                )
            }.onSuccess { (_, newReactions) ->
                _uiState.value = _uiState.value.copy(
                    roomAllowedReactions = newReactions,
                    error = null,
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    error = ChatDetailNotice.Raw(it.message ?: "Не удалось обновить реакции"),
                )
            }
        }
    }

    /** Marks the reactions on [messageIds] as viewed on the server. */
    fun markReactionViewsForMessages(messageIds: List<String>) {
        viewModelScope.launch {
            // An empty id list makes no request.
            if (messageIds.isEmpty()) return@launch
            val roomId = _uiState.value.roomId ?: return@launch
            val repository = chatRepository ?: return@launch
            // Fire-and-forget: a failed mark is retried on a later render.
            runCatching {
                repository.markReactionViews(
                    roomId = roomId,
                    messageIds = messageIds,
                )
            }
        }
    }

    /**
     * Supplies the token that gifBackend reads for each request.
     */
    internal abstract suspend fun getAccessToken(): String?

    protected abstract fun getBaseUrl(): String

    open suspend fun gifSearch(query: String, pos: Int): Result<GifPage> {
        // Without a GIF config, meaning a blank base URL, it fails at once without calling the
        // backend.
        val gifConfig = gifConfig ?: return Result.failure(IllegalStateException("GIF not configured"))
        return runCatching {
            gifBackend.searchGifs(gifConfig.baseUrl, query, pos).getOrThrow()
        }
    }

    open suspend fun gifTrending(pos: Int): Result<GifPage> {
        // Same config check as gifSearch, for the trending page.
        val gifConfig = gifConfig ?: return Result.failure(IllegalStateException("GIF not configured"))
        return runCatching {
            gifBackend.trendingGifs(gifConfig.baseUrl, pos).getOrThrow()
        }
    }

    internal open fun onFirstRestComplete(elapsedMsAtDone: Long) {}

    /**
     * Called with the size of every cached-tail emission, before it is merged.
     */
    protected open fun onFlowEmission(size: Int) {}

    /**
     * Called after a merge that added rows or enriched more than 3; hydrate is true only when the
     * flow became the whole list.
     */
    protected open fun onFlowMerged(addedCount: Int, updatedCount: Int, hydrate: Boolean) {}

    protected open fun onFlowStatusChanges(count: Int) {}

    internal open fun onInitialMessagesLoaded() {}

    protected abstract suspend fun onNewToken(token: String)

    fun onRoundVideoVisible(messageId: String?) {}

    protected open fun onSubscribeCompleted() {}

    protected open fun onSubscribeFailed(t: Throwable) {}

    protected open fun onSubscribeSkipped(reason: String) {}

    protected open fun onSubscribeStarted(roomId: String, limit: Int) {}

    protected open fun onUnreadAnchorResolved(
        firstUnreadMessageId: String?,
        lastReadAtOpen: String?,
        firstEmissionSize: Int,
    ) {}

    protected open fun onUnreadAnchorSnapshot(lastReadAtOpen: String?) {}

    /**
     * Called for every socket message of this room, new or repeated.
     */
    protected open fun onWsMessageMedia(msg: Message, isNewMessage: Boolean) {}

    protected open fun recordRecentReaction(emoji: String): List<String>? = null

    protected open fun resolveRoundPlaybackUri(message: Message): String? = null

    // ── Bodies of the launched actions ──────────────────────────────────────

    /** The chat repository under its older name; throws inside the caller's catch without one. */
    private val matrixRepository: ChatRepository
        get() = chatRepository ?: error("chat repository unavailable")

    /** Copies a picked room avatar into the cache and uploads it for this room. */
    private val chatMedia: RoomAvatarMedia by lazy {
        // Takes lambdas rather than values, so each call reads the current repository and room id.
        RoomAvatarMedia(repository = { chatRepository }, roomId = { _uiState.value.roomId })
    }

    /** Base URL that relative media paths are joined to. */
    private val mediaBaseUrl: String
        get() = getBaseUrl()

    /** Process-wide stream of message edits, deletions and status changes for the chat list. */
    private val roomListEventBus: RoomListEventBus
        get() = RoomListEventBus

    /** GIF source for [gifSearch] and [gifTrending]; null while the host has no base URL. */
    protected open val gifConfig: GifConfig?
        get() = getBaseUrl().takeIf { it.isNotBlank() }?.let(::GifConfig)

    /**
     * Created on first GIF request; the token is fetched through the lambda for each request.
     */
    private val gifBackend: GifBackend by lazy { GifBackend(accessToken = { getAccessToken() }) }

    /** True when the message [messageId] is in the list and its send has failed. */
    private fun sendFailed(messageId: String): Boolean =
        _uiState.value.messages.any { it.id == messageId && it.status == "failed" }

    /** A reaction refused for lack of rights: a premium gate or an HTTP 403 from the server. */
    private fun isPermissionReaction(e: Exception): Boolean =
        e is PremiumRequiredException || (e as? ChatHttpException)?.code.let { it == 402 || it == 403 }

    /**
     * Runs on IO from addToAttachmentComposer for each staged item.
     */
    private fun computeBlurHash(context: Context, uri: Uri, metadata: ChatMediaMetadata): String? =
        computeChatMediaBlurHash(context, uri, metadata.mediaType)

    /**
     * Flags the add as running and clears the previous error. Success closes the picker and
     * reloads members; failure shows the error inside the picker.
     */
    private suspend fun addMemberBody(userId: String) {
        val repo = chatRepository ?: return
        val roomId = _uiState.value.roomId
        _uiState.value = _uiState.value.copy(isAddingMember = true, memberSearchError = null)
        repo.addMember(roomId, userId)
            .onSuccess {
                logBase("iNow", "event=chat_member_added room_id=$roomId user_id=${userId.take(8)}")
                _uiState.value = _uiState.value.copy(isAddingMember = false)
                hideAddMemberDialog()
                loadMembers()
            }
            .onFailure { error ->
                logBase("w", "event=chat_member_add_failed room_id=$roomId user_id=${userId.take(8)} err=${error.message}")
                _uiState.value = _uiState.value.copy(isAddingMember = false, memberSearchError = error.message)
            }
    }

    /**
     * Without a repository nothing is sent; a failure keeps the member listed and shows a notice.
     */
    private suspend fun removeMemberBody(userId: String) {
        val repo = chatRepository ?: return
        val roomId = _uiState.value.roomId
        repo.removeMember(roomId, userId)
            .onSuccess {
                // The member leaves the list at once; the reload then brings the server's view.
                _uiState.value = _uiState.value.copy(members = _uiState.value.members.filterNot { it.userId == userId })
                logBase("iNow", "event=chat_member_removed room_id=$roomId user_id=${userId.take(8)}")
                loadMembers()
            }
            .onFailure { error ->
                logBase("w", "event=chat_member_remove_failed room_id=$roomId user_id=${userId.take(8)} err=${error.message}")
                _uiState.value = _uiState.value.copy(error = ChatDetailNotice.Raw(error.message ?: "Не удалось исключить участника"))
            }
    }

    /** Shows [newList] at once and puts [oldList] back with a notice when the server refuses. */
    private suspend fun unpinMessageBody(newList: List<PinnedMessage>, messageId: String, oldList: List<PinnedMessage>) {
        // The list is shown without the message before the request; a refusal puts the old list
        // back with a notice.
        val repo = chatRepository ?: return
        _uiState.value = _uiState.value.copy(pinnedMessages = newList)
        repo.unpinMessage(messageId)
            .onSuccess { logBase("iNow", "event=chat_unpin_message_ok message_id=$messageId") }
            .onFailure { error ->
                _uiState.value = _uiState.value.copy(pinnedMessages = oldList, error = ChatDetailNotice.UnpinFailed)
                logBase("w", "event=chat_unpin_message_failed message_id=$messageId err=${error.message}")
            }
    }

    /** Mutes the room for [duration] and mirrors the muted-until time on the current member. */
    private suspend fun muteRoomBody(duration: String) {
        // The muted-until time is computed locally after the server agrees, e.g. 8h gives now plus
        // 28 800 s; isMuting is cleared either way.
        val repo = chatRepository ?: return
        val roomId = _uiState.value.roomId
        _uiState.value = _uiState.value.copy(isMuting = true)
        val result = repo.muteRoom(roomId, duration)
        if (result.isSuccess) {
            val mutedUntil = computeMutedUntilIso(duration)
            patchCurrentMember { it.copy(mutedUntil = mutedUntil) }
            logBase("iNow", "event=chat_room_muted room_id=$roomId duration=$duration")
        } else {
            logBase("w", "event=chat_room_mute_failed room_id=$roomId duration=$duration err=${result.exceptionOrNull()?.message}")
        }
        _uiState.value = _uiState.value.copy(isMuting = false)
    }

    /**
     * The level is stored in state and on the current member only after the server agrees; a
     * failure is only logged.
     */
    private suspend fun updateNotificationLevelBody(level: String) {
        val repo = chatRepository ?: return
        val roomId = _uiState.value.roomId
        repo.updateNotificationLevel(roomId, level)
            .onSuccess {
                _uiState.value = _uiState.value.copy(notificationLevel = level)
                patchCurrentMember { it.copy(notificationLevel = level) }
                logBase("iNow", "event=chat_notification_level_updated room_id=$roomId level=$level")
            }
            .onFailure { error ->
                logBase("w", "event=chat_notification_level_failed room_id=$roomId level=$level err=${error.message}")
            }
    }

    /** Saves the draft left in the composer; a failure is only logged. */
    private suspend fun persistDraft(repo: ChatRepository, roomId: String, draft: String) {
        // Runs in its own scope from onCleared, so it can finish after viewModelScope is gone.
        runCatching { repo.saveDraft(roomId, draft) }
            .onSuccess { logBase("i", "event=chat_draft_persisted room_id=${roomId.take(8)} len=${draft.length}") }
            .onFailure { error -> logBase("w", "event=chat_draft_persist_failed room_id=${roomId.take(8)} err=${error.message}") }
    }

    /**
     * Mirrors the room's cached tail into the message list, read again whenever the visible window
     * grows. Stale pending rows are pruned first. The subscribe hooks report the start, every
     * emission, the first merge and a failure.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun collectRoomMessages(repo: ChatRepository, roomId: String) {
        // subscribeToRoomMessagesSuspend completes before collection starts. flatMapLatest drops
        // the old tail query whenever visibleLimit changes, e.g. 30 to 60 re-reads 60 rows.
        onSubscribeStarted(roomId, visibleLimit.value)
        subscribeToRoomMessagesSuspend(repo)
        var completed = false
        try {
            visibleLimit
                .flatMapLatest { limit -> repo.observeCachedTail(roomId, limit) }
                .collect { messages ->
                    onFlowEmission(messages.size)
                    mergeFlowIntoMessages(messages)
                    // onSubscribeCompleted fires after the first merge only.
                    if (!completed) {
                        completed = true
                        onSubscribeCompleted()
                    }
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onSubscribeFailed(e)
        }
    }

    /**
     * Feeds this room's socket frames to the dispatcher, loads the newest page from the server,
     * restores the saved draft and then keeps saving it as it is typed, and probes video messages
     * without a URL for a local copy. Ends with the scope.
     */
    private suspend fun watchRoomMessages(roomId: String, repo: ChatRepository) = coroutineScope {
        // coroutineScope waits for all four children, so this returns only when each has ended or
        // the scope is cancelled.
        logBase("i", "event=chat_room_watch_start room_id=${roomId.take(8)}")
        launch {
            // Frames of this room's socket go through the same dispatcher as before.
            repo.socketFrames.collect { frame -> if (frame.roomId == roomId) handleWebSocketMessage(frame.raw) }
        }
        launch { LoadMessagesAction(this@BaseChatDetailViewModel, System.currentTimeMillis())() }
        launch {
            // Draft restore runs to completion before the observer starts saving the composer
            // text.
            RestoreDraftJob(repo, this@BaseChatDetailViewModel).run()
            DraftObserver(this@BaseChatDetailViewModel, repo).run()
        }
        launch {
            _uiState.map { it.messages }
                .distinctUntilChanged()
                .collect(LocalArchiveProbeCollector(this@BaseChatDetailViewModel))
        }
    }

    /**
     * Downloads a voice message into chat_media once and records the copy's path. With
     * [playWhenReady] the copy is played, or the URL is streamed when the download fails.
     */
    private suspend fun loadVoiceDurableCopy(messageId: String, playWhenReady: Boolean, message: Message, context: Context) {
        // Downloads a voice message, writes it to disk on IO, records its path and plays it when
        // asked; download failure or an exception falls back to streaming when playback was asked
        // for.
        try {
            val body = chatRepository?.downloadMessageMedia(messageId)?.getOrNull()
            if (body == null) {
                logBase(LOG_LEVEL, "event=chat_voice_durable_copy_failed message_id=$messageId reason=download")
                if (playWhenReady) playVoiceStreamFallback(message)
                return
            }
            val file = withContext(Dispatchers.IO) { cacheVoiceDurableCopy(context, messageId, message, body) }
            _uiState.value = _uiState.value.copy(
                cachedMediaPaths = _uiState.value.cachedMediaPaths + (messageId to file.absolutePath),
            )
            logBase(LOG_LEVEL, "event=chat_voice_durable_copy_ok message_id=$messageId bytes=${file.length()}")
            if (message.senderId != _uiState.value.currentUserId) {
                // Receipt is marked only for others' messages, and a failure to mark it is
                // ignored.
                runCatching { mediaReceiptSender?.markReceived(messageId) }
            }
            if (playWhenReady) voicePlayer?.play(messageId, Uri.fromFile(file).toString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logBase("w", "event=chat_voice_durable_copy_failed message_id=$messageId type=${e.javaClass.simpleName} message=${e.message}")
            if (playWhenReady) playVoiceStreamFallback(message)
        } finally {
            // The guard is released in finally, so any failure allows a later tap to retry.
            voiceDurableCopyLoads.remove(messageId)
        }
    }

    /** Copies an own voice recording into chat_media and records the copy's path. */
    private suspend fun persistVoiceCopy(context: Context, source: File, messageId: String) = coroutineScope {
        // The copy block runs inside this coroutineScope, so the call returns once its work has
        // finished.
        PersistOwnVoiceRecordingBlock(context, source, messageId, this@BaseChatDetailViewModel)(this)
    }

    private suspend fun scheduleDraftWithAttachment(
        senderId: String,
        senderName: String,
        text: String,
        replyToId: String?,
        scheduledAtMs: Long,
        attachment: PreparedChatMedia,
    ) {
        // Delegates to the job that schedules the current text with the prepared attachment.
        ScheduleCurrentDraftWithAttachmentJob(this, senderId, senderName, text, replyToId, scheduledAtMs, attachment)()
    }

    /** Copies the bundled sticker [assetPath] into cacheDir/chat_stickers; null when unreadable. */
    private fun copyStickerAssetBody(assetPath: String, ctx: Context): File? = try {
        // E.g. asset stickers/cat.webp is stored as stickers_cat.webp, so nested asset paths map
        // to flat file names.
        val dir = File(ctx.cacheDir, "chat_stickers").apply { mkdirs() }
        val target = File(dir, assetPath.replace('/', '_'))
        // A non-empty copy from an earlier send is reused.
        if (!target.exists() || target.length() == 0L) {
            ctx.assets.open(assetPath).use { input -> target.outputStream().use { output -> input.copyTo(output) } }
        }
        target
    } catch (e: IOException) {
        logBase("w", "event=sticker_asset_copy_failed asset=$assetPath message=${e.message}")
        null
    }

    /**
     * Sends [entries] as one album with [caption] and the reply [replyToId]. Each item shows as a
     * pending placeholder until the album is sent; an item whose file could not be prepared is
     * left out, and with none left the album is dropped with a notice.
     */
    private suspend fun sendAttachmentComposerGroupFlow(
        entries: List<ComposerEntry>,
        roomId: String,
        caption: String,
        replyToId: String?,
        replyTo: Message?,
    ) {
        val repo = chatRepository ?: return
        val groupKey = UUID.randomUUID().toString()
        // Local ids are pending-<groupKey>-<index>, and only item 0 carries the caption.
        val pending = entries.mapIndexed { index, entry ->
            PendingChatAttachment(
                localId = "pending-$groupKey-$index",
                mediaType = entry.metadata.mediaType,
                previewPath = null,
                fileName = entry.metadata.displayName,
                fileSize = entry.metadata.fileSize,
                caption = if (index == 0) caption else "",
            )
        }
        val localIds = pending.map { it.localId }.toSet()
        _uiState.value = _uiState.value.copy(
            pendingAttachments = _uiState.value.pendingAttachments + pending,
            attachmentError = null,
            isSending = true,
        )
        // Previews are filled in parallel while the files are awaited below.
        entries.forEachIndexed { index, entry ->
            viewModelScope.launch { applyAttachmentPreviewPath(entry, pending[index].localId) }
        }
        // Files are awaited in order. A failed preparation drops that item and keeps the others;
        // when none remain, the placeholders are removed with a notice.
        val prepared = entries.mapNotNull { entry ->
            runCatching { entry.fileDeferred.await() }.getOrNull()?.let { file -> file to entry }
        }
        if (prepared.isEmpty()) {
            _uiState.value = _uiState.value.copy(
                pendingAttachments = _uiState.value.pendingAttachments.filterNot { it.localId in localIds },
                attachmentError = ChatDetailNotice.AlbumPrepareFailed,
                isSending = false,
            )
            logBase("e", "event=album_send_failed room_id=$roomId reason=no_prepared_files count=${entries.size}")
            return
        }
        val result = repo.sendAttachmentGroup(
            roomId = roomId,
            files = prepared.map { (file, entry) -> file to entry.metadata.mimeType },
            caption = caption,
            replyToId = replyToId,
        )
        // Computed after the send, so placeholders added meanwhile by other sends are kept.
        val remaining = _uiState.value.pendingAttachments.filterNot { it.localId in localIds }
        result
            .onSuccess { sent ->
                // The server may leave the reply out of the album; the captured target fills it in.
                val withReply = sent.map { msg ->
                    if (replyTo != null && msg.replyTo == null) {
                        msg.copy(replyTo = ReplyInfo(replyTo.id, replyTo.senderId, replyTo.senderName, replyTo.content))
                    } else {
                        msg
                    }
                }
                // add returns false for ids already present, so rows the socket or the flow added
                // first are not duplicated.
                val fresh = withReply.filter { messageIds.add(it.id) }
                _uiState.value = _uiState.value.copy(
                    messages = _uiState.value.messages + fresh,
                    pendingAttachments = remaining,
                    replyingTo = null,
                    isSending = false,
                )
                // zip pairs the returned messages with the prepared files by position; surplus
                // items on either side are left out.
                withReply.zip(prepared).forEach { (msg, item) ->
                    registerLocalMediaCache(
                        messageId = msg.id,
                        previewPath = item.first.absolutePath,
                        fullPath = item.first.absolutePath,
                        mediaKind = item.second.metadata.mediaType,
                        mimeType = item.second.metadata.mimeType,
                        displayName = item.second.metadata.displayName,
                    )
                }
                logBase("iNow", "event=album_send_success room_id=$roomId count=${sent.size} reply_to_id=$replyToId")
            }
            .onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    pendingAttachments = remaining,
                    attachmentError = ChatDetailNotice.AlbumSendFailed,
                    isSending = false,
                )
                // The prepared copies are deleted after a failed album.
                prepared.forEach { (file, _) -> runCatching { file.delete() } }
                logBase("e", "event=album_send_failed room_id=$roomId type=${error.javaClass.simpleName} message=${error.message}")
            }
    }

    /**
     * One staged attachment: its metadata and the background results for preview, file and blur
     * hash. removeAttachmentComposerItem and clearAttachmentComposer cancel the preview and file
     * jobs.
     */
    internal class ComposerEntry(
        val metadata: ChatMediaMetadata,
        previewDeferred: Deferred<File?>,
        fileDeferred: Deferred<File>,
        blurHashDeferred: Deferred<String?>,
    ) {
        val previewDeferred: Deferred<File?> = previewDeferred
        val fileDeferred: Deferred<File> = fileDeferred
        val blurHashDeferred: Deferred<String?> = blurHashDeferred
    }

    /**
     * Result of the constructor's cache read; lastReadAtOpen is carried even when no messages were
     * found.
     */
    private data class WarmInitialState(
        val messages: List<Message>,
        val firstUnreadMessageId: String?,
        val unreadCount: Int,
        val initialScrollIndex: Int,
        val initialScrollOffset: Int,
        val myAcceptState: String? = null,
        val lastReadAtOpen: String? = null,
    )
}
