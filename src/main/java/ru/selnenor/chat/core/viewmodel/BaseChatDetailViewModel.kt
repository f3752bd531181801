package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import okhttp3.WebSocket
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.media.MediaArchiver
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.media.MediaReceiptSender
import ru.selnenor.chat.core.media.PreparedChatMedia
import ru.selnenor.chat.core.media.RoundVideoPlayer
import ru.selnenor.chat.core.media.VideoNoteRecorder
import ru.selnenor.chat.core.media.VoicePlayer
import ru.selnenor.chat.core.media.VoiceRecorder
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository
import ru.selnenor.chat.core.scroll.ChatScrollPositionStore
import ru.selnenor.chat.core.sync.ChatOutbox

abstract class BaseChatDetailViewModel(
    protected val chatRepository: ChatRepository? = null,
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
        const val ANCHORED_WINDOW_CAP = 500
        const val INITIAL_VISIBLE_LIMIT = 30
        const val LOAD_MORE_PAGE = 30
        const val REANCHOR_WINDOW_MS = 15000L
        const val RECONCILE_LOG_THRESHOLD = 3
        const val SEARCH_LOAD_PAGE_CAP = 60
        const val WARM_ANCHOR_WINDOW_CAP = 60
    }

    internal var draftStashedForEdit: String? = null

    @Volatile
    internal var lastPersistedDraft: String? = null

    private var lastTypingEventTime = 0L

    private var pendingVoiceDraft: VoiceRecorder.VoiceRecordingResult? = null

    internal var preparedAttachmentDraft: PreparedChatMedia? = null

    @Volatile
    private var readReceiptsHiddenByPeer = false

    private var searchJob: Job? = null

    private var sharedMediaMirrorStarted = false

    @Volatile
    internal var unreadAnchorFrozen = false

    internal var videoNoteBound = false

    internal var webSocket: WebSocket? = null

    private var wsReconnectBeganAt = 0L

    // Диагностика, накопленная до того, как логгер доступен; выписывается в [flushPendingDiagLog].
    internal val pendingDiagLog: MutableList<String> = ArrayList()

    /**
     * Declaration order matters here. Kotlin runs property initializers top to bottom, so this
     * runs in the constructor after pendingDiagLog exists and before _uiState and messageIds read
     * its result.
     */
    private val warmInitial: WarmInitialState = computeWarmInitialState()

    val _uiState: MutableStateFlow<BaseChatDetailUiState> = MutableStateFlow(
        BaseChatDetailUiState(
            roomId = roomId,
            chatTitle = initialChatTitle,
            messages = warmInitial.messages,
            // Если warm-read хоть что-то дал — дальше отображаем его БЕЗ лоадера.
            isLoading = warmInitial.messages.isEmpty(),
            myAcceptState = warmInitial.myAcceptState ?: "accepted",
            firstUnreadMessageId = warmInitial.firstUnreadMessageId,
            unreadMessageCount = warmInitial.unreadCount,
            initialScrollIndex = warmInitial.initialScrollIndex,
            initialScrollOffset = warmInitial.initialScrollOffset,
        ),
    )

    open val uiState: StateFlow<BaseChatDetailUiState> = _uiState

    // Берём переданный open_id, иначе генерируем короткий случайный.
    val openId: String = initialOpenId.takeIf { it.isNotBlank() }
        ?: UUID.randomUUID().toString().take(8)

    private val openStartedAt = SystemClock.elapsedRealtime()

    protected val messageIds: MutableSet<String> = warmInitial.messages.mapTo(LinkedHashSet()) { it.id }

    private val gson = Gson()

    init {
        refreshActiveGroupCallBanner("snapshot")
        chatRepository?.let { repository ->
            viewModelScope.launch {
                repository.observeDiscoveredChats().collect { list ->
                    val match = list.find { it.roomId == roomId }
                    // Both statuses are cleared on every emission that lists this room, not just
                    // the first one.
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
            viewModelScope.launch {
                repository.remoteReadState.collect { update ->
                    if (update.chatId != roomId) return@collect
                    _uiState.update { state ->
                        state.copy(
                            peerUnreadMessageCount = update.peerCount,
                            totalUnreadMessageCount = state.countEveryoneUnread(update.peerCount),
                            opponentLastReadMessageId = if (update.peerCount == 0) {
                                // A peer count of 0 means the peer has read everything. The read
                                // marker then moves to the newest own message, by timestamp, whose
                                // send has not failed.
                                state.messages
                                    .filter { msg ->
                                        msg.isMine && !sendFailed(msg.id)
                                    }
                                    .maxByOrNull { it.timestamp }?.id
                            } else {
                                // While the peer still has unread messages, the previous marker is
                                // kept unchanged.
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
     * The controller is built on first access and is null when there is no repository.
     */
    private val sharedMediaTabs: SharedMediaTabsController? by lazy {
        chatRepository?.let { repository ->
            SharedMediaTabsController(repository, viewModelScope) { event: String ->
                logBase("i", event)
            }
        }
    }

    internal val inlineImagePreviewLoads: MutableSet<String> = LinkedHashSet()

    internal val voiceDurableCopyLoads: MutableSet<String> = LinkedHashSet()

    internal val localArchiveProbed = HashSet<String>()

    init {
        viewModelScope.launch {
            flushPendingDiagLog()
        }
    }

    @Volatile
    private var screenVisible = true

    private val typingUsersClear: MutableMap<String, Long> = LinkedHashMap()

    init {
        viewModelScope.launch {
            // Ids from every state emission are added and never removed. The set only grows and
            // keeps first-seen order.
            _uiState.collect { state ->
                state.messages.mapTo(messageIds) { it.id }
            }
        }
        chatRepository?.let { repository ->
            viewModelScope.launch {
                repository.observeCachedTail(
                    roomId,
                    ru.selnenor.chat.core.repository.MessageRepository.TAIL_CAP_MESSAGES,
                )
                    .flowOn(Dispatchers.IO)
                    .conflate()
                    .collect { cached ->
                        if (cached.isEmpty()) return@collect
                        // Any non-empty cached tail freezes the unread anchor, and nothing in this
                        // class unfreezes it.
                        unreadAnchorFrozen = true
                    }
            }
        }
    }

    private val dismissedUploadClientIds: MutableSet<String> = LinkedHashSet()

    private val composerPrepared = LinkedHashMap<String, ComposerEntry>()

    internal val _voicePlayerPositionMs = MutableStateFlow(0L)

    val voicePlayerPositionMs: StateFlow<Long> = _voicePlayerPositionMs.asStateFlow()

    internal val _roundVideoPositionMs = MutableStateFlow(0L)

    val roundVideoPositionMs: StateFlow<Long> = _roundVideoPositionMs.asStateFlow()

    init {
        voiceRecorder?.let { recorder ->
            viewModelScope.launch {
                recorder.recordingResult.collect { pendingVoiceDraft = it }
            }
        }
    }

    init {
        voicePlayer?.let { player ->
            viewModelScope.launch {
                player.positionMs.collect { _voicePlayerPositionMs.value = it }
            }
        }
    }

    init {
        videoNoteRecorder?.let { recorder ->
            viewModelScope.launch {
                recorder.isBound.collect { videoNoteBound = it }
            }
            viewModelScope.launch {
                recorder.preparedMedia.collect { preparedAttachmentDraft = it }
            }
        }
    }

    init {
        roundVideoPlayer?.let { player ->
            viewModelScope.launch {
                player.positionMs.collect { _roundVideoPositionMs.value = it }
            }
        }
    }

    internal val visibleLimit: MutableStateFlow<Int> = MutableStateFlow(INITIAL_VISIBLE_LIMIT)

    /**
     * Warm-start: синхронно читает снапшот локальной БД прямо в конструкторе, чтобы
     * первый кадр сразу показал сообщения. При ошибке или отсутствии данных
     * возвращает пустое состояние. Итог чтения пишется в лог и в [pendingDiagLog].
     */
    private fun computeWarmInitialState(): WarmInitialState {
        val empty = WarmInitialState(emptyList(), null, 0, 0, 0)
        // Without a repository or a room id there is nothing to read, and the screen starts with
        // the loader.
        val repository = chatRepository ?: return empty
        if (roomId.isEmpty()) return empty
        val warmReadStartedAt = SystemClock.elapsedRealtime()
        // `daoReturnedAt >= 0` = DAO вернул снапшот; `< 0` = чтение не завершилось.
        var daoReturnedAt = -1L
        var rawDaoCount = -1
        val result = runCatching {
            // runBlocking holds the constructing thread until the DAO returns, which lets the
            // first frame show cached messages. Any exception is absorbed by runCatching and ends
            // in the empty state.
            runBlocking {
                val cached = repository.observeCachedMessagesNow(roomId, WARM_ANCHOR_WINDOW_CAP)
                daoReturnedAt = SystemClock.elapsedRealtime()
                rawDaoCount = cached.size
                if (cached.isEmpty()) {
                    empty
                } else {
                    // The initial scroll goes to the newest cached row. For example, 60 cached
                    // messages give initialScrollIndex 59, with no first-unread marker and an
                    // unread count of 0.
                    WarmInitialState(cached, null, 0, cached.lastIndex, 0)
                }
            }
        }
        val state = result.getOrNull() ?: empty
        val elapsedWarmMs = SystemClock.elapsedRealtime() - warmReadStartedAt
        // This stays -1 when the DAO never returned, so a failed read is not reported as a fast
        // one.
        val daoReadMs = if (daoReturnedAt > 0L) daoReturnedAt - warmReadStartedAt else -1L
        // Only the first 8 characters of the room id go into the log line.
        val objectiveMsg = "event=warm_read room_id=${roomId.take(8)} messages=${state.messages.size} " +
            "raw_dao_count=${rawDaoCount} dao_read_ms=${daoReadMs} total_ms=${elapsedWarmMs} " +
            "timed_out=${daoReturnedAt < 0L}"
        Log.i("BaseChatDetailVM", objectiveMsg)
        pendingDiagLog.add(objectiveMsg)
        return state
    }

    /** Выписывает накопленные в [pendingDiagLog] сообщения через [logBase] и очищает список. */
    protected fun flushPendingDiagLog() {
        if (pendingDiagLog.isEmpty()) return
        // The list is copied before clearing so iteration runs on the copy. Entries added while
        // flushing stay in the list for the next flush.
        val toFlush = pendingDiagLog.toList()
        pendingDiagLog.clear()
        toFlush.forEach { msg -> logBase("i", msg) }
    }

    /**
     * elapsedRealtime is monotonic, so wall-clock changes do not distort this time since
     * construction.
     */
    protected fun elapsedMs(): Long = SystemClock.elapsedRealtime() - openStartedAt

    protected open fun logBase(level: String, message: String) {
        Log.i("BaseChatDetailVM", "[$level] $message")
    }

    fun persistScrollPosition(index: Int, offset: Int) {
        scrollPositionStore?.save(roomId, index, offset)
    }

    protected open suspend fun getDeviceId(): String = ""

    protected fun connectWebSocket(scope: CoroutineScope = viewModelScope) {
        viewModelScope.launch {
            // webSocket keeps its old value until openChatWebSocket returns. It becomes null when
            // there is no repository.
            webSocket = chatRepository?.openChatWebSocket(
                roomId = roomId,
                deviceId = getDeviceId(),
                onOpen = ::onWebSocketOpen,
                onFailure = ::onWebSocketFailure,
            )
        }
    }

    protected open fun onWebSocketOpen() {
        // A value of 0 means no reconnect is in progress. Otherwise it holds the wall-clock time
        // of the first failure, so a failure at 1000 followed by an open at 3500 logs
        // duration_ms=2500.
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
            // Resetting the value lets the next failure start a new reconnect interval.
            wsReconnectBeganAt = 0L
        }
        logBase(
            "iNow",
            "event=chat_ws_connected open_id=$openId room_id=${_uiState.value.roomId} elapsed_ms=${elapsedMs()}",
        )
    }

    protected open fun onWebSocketFailure(t: Throwable) {
        // Only the first failure in a series sets the start time. Later failures keep it, so the
        // logged duration covers the whole outage.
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
}
