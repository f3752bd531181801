package ru.selnenor.chat.core.viewmodel

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.Preview
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.media.PreparedChatMedia
import ru.selnenor.chat.core.media.RoundVideoPlayer
import ru.selnenor.chat.core.media.VideoNoteRecorder
import ru.selnenor.chat.core.media.VoicePlayer
import ru.selnenor.chat.core.media.VoiceRecorder
import ru.selnenor.chat.core.media.cleanup
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.repository.ChatRepository

abstract class BaseChatDetailViewModel(
    internal val chatRepository: ChatRepository?,
    private val roomId: String,
    @field:SuppressLint("StaticFieldLeak") internal val appContext: Context?,
    // — voice / video / audio —
    private val voiceRecorder: VoiceRecorder?,
    internal val voicePlayer: VoicePlayer?,
    private val videoNoteRecorder: VideoNoteRecorder?,
    private val roundVideoPlayer: RoundVideoPlayer?,
) : ViewModel() {

    companion object

    private lateinit var openId: String

    /**
     * Must be initialised before any method here runs. onCleared and the video-note callbacks read
     * it, and an unset lateinit throws.
     */
    private lateinit var _uiState: MutableStateFlow<BaseChatDetailUiState>

    internal var videoNoteBound = false

    // — draft —
    @Volatile internal var lastPersistedDraft: String? = null
    internal var preparedAttachmentDraft: PreparedChatMedia? = null
    private var pendingVoiceDraft: VoiceRecorder.VoiceRecordingResult? = null

    // — visible window —
    internal lateinit var visibleLimit: MutableStateFlow<Int>

    // — unread anchor —
    @Volatile internal var unreadAnchorFrozen: Boolean = false

    private lateinit var warmInitial: WarmInitialState

    // ─── video note (кружок) ───

    fun bindVideoNotePreview(owner: LifecycleOwner, surfaceProvider: Preview.SurfaceProvider) {
        val recorder = videoNoteRecorder ?: return
        val context = appContext ?: return
        // Setting the flag before calling bind makes a repeated call, even one made before the
        // camera is ready, return without binding twice.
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
                    notice = ChatDetailNotice.CameraUnavailable,
                    videoNoteActive = false,
                    videoNoteRecording = false,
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
        videoNoteRecorder?.stop()
    }

    fun cancelVideoNote() {
        val recorder = videoNoteRecorder ?: return
        val current = _uiState.value
        logBase("iNow", "event=video_note_cancel duration_ms=${current.videoNoteDurationMs}")
        recorder.cancel()
        // Привязку сбрасываем, только если рекордер вернулся в Idle.
        if (recorder.state.value is VideoNoteRecorder.State.Idle) videoNoteBound = false
        // The UI leaves recording mode even when the recorder has not reached Idle and the binding
        // is kept.
        _uiState.value = _uiState.value.copy(
            videoNoteRecording = false,
            videoNoteDurationMs = 0L,
        )
    }

    internal fun sendVideoNote(result: VideoNoteRecorder.Result) {
        val context = appContext ?: return
        // This takes the room id from the UI state, not from the constructor parameter of the same
        // name.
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
        requireNotNull(roundVideoPlayer) { "roundVideoPlayer \u043d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u043d \u0445\u043e\u0441\u0442\u043e\u043c" }.player

    /**
     * Тап по кружку: если он уже развёрнут для этого сообщения — пауза/воспроизведение,
     * иначе разворачиваем плеер с этим сообщением.
     */
    fun tapRoundVideo(message: Message) {
        val player = roundVideoPlayer ?: return
        val state = _uiState.value
        // Only a second tap on the already expanded message toggles playback. A tap on any other
        // message switches the player to that message.
        if (state.roundVideoActiveId == message.id && state.roundVideoExpanded) {
            val isPlaying = player.togglePlayPause()
            logBase(
                "iNow",
                "event=round_video_tap_playpause message_id=${message.id.take(8)} " +
                    "playing=$isPlaying",
            )
            return
        }
        val source = resolveRoundPlaybackUri(message) ?: run {
            logBase(
                "iNow",
                "event=round_video_no_uri message_id=${message.id.take(8)}",
            )
            _uiState.value = _uiState.value.copy(notice = ChatDetailNotice.VideoNoteUnavailable)
            return
        }
        player.expand(messageId = message.id, mediaSource = source)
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

    protected fun absolutizeMediaUrl(url: String): String {
        // Anything starting with "http" is kept as is. A relative path is appended to baseUrl with
        // its trailing slashes removed, so base "x/" and "/m/1" give "x/m/1".
        return if (url.startsWith("http")) url else baseUrl.trimEnd('/') + url
    }

    // ─── lifecycle ───

    override fun onCleared() {
        preparedAttachmentDraft?.let(::cleanup)
        preparedAttachmentDraft = null

        val eligible = _uiState.value.messageText
        val editing = _uiState.value.editingMessage
        // The draft is not written while a message is being edited, or when the text equals what
        // was last persisted.
        if (editing == null && eligible != lastPersistedDraft) {
            // viewModelScope отменяется в super.onCleared() ниже, поэтому
            // черновик сохраняем в отдельном scope на Dispatchers.IO.
            val repo = chatRepository
            if (repo != null) {
                // Snapshots are taken here so the detached coroutine does not read this object's
                // fields after it is cleared.
                val roomIdSnapshot = roomId
                val draftSnapshot = eligible
                CoroutineScope(Dispatchers.IO).launch {
                    persistDraft(repo, roomIdSnapshot, draftSnapshot)
                }
            }
        }
        // A recorded voice draft that was never sent is deleted here.
        pendingVoiceDraft?.let { runCatching { it.file.delete() } }
        pendingVoiceDraft = null
        // Each release is wrapped separately, so a failure in one still lets the rest run, along
        // with disconnectWebSocket and super.onCleared.
        runCatching { voiceRecorder?.cancel() }
        runCatching { voicePlayer?.release() }
        runCatching { videoNoteRecorder?.release() }
        runCatching { roundVideoPlayer?.release() }
        disconnectWebSocket()
        super.onCleared()
    }

    /** Расширить окно отображаемых сообщений на 30. */
    protected fun growVisibleWindow() {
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
        if (unreadCount <= 0) return
        // The window keeps 30 messages beyond the unread ones, capped at 500. For example, 12
        // unread gives 42, and 490 unread gives 500. The window only grows here and never shrinks.
        val required = (unreadCount + 30).coerceAtMost(500)
        if (required <= visibleLimit.value) return
        visibleLimit.value = required
        logBase(
            "iNow",
            "event=chat_visible_window_grow reason=unread_anchor " +
                "to=$required unread=$unreadCount capped=${unreadCount + 30 > 500}",
        )
    }

    /** Подписка на сообщения комнаты. */
    protected fun subscribeToRoomMessages(limit: Int = 30) {
        val repo = chatRepository ?: run {
            onSubscribeSkipped("repo_null")
            return
        }
        if (roomId.isEmpty()) {
            onSubscribeSkipped("empty_room_id")
            return
        }
        // An explicit limit is applied first, so the anchor growth below can only raise it
        // further.
        if (limit != 30) visibleLimit.value = limit
        // Окно должно вместить непрочитанные сообщения.
        ensureAnchoredWindow(warmInitial.unreadCount)
        // Без якоря непрочитанных растим окно до сохранённой позиции прокрутки.
        val savedScroll = warmInitial.initialScrollIndex
        // The saved scroll position counts only when there is no unread anchor. For example, index
        // 100 needs a window of 130.
        if (warmInitial.firstUnreadMessageId == null && savedScroll > 0) {
            val required = (savedScroll + 30).coerceAtMost(500)
            if (required > visibleLimit.value) {
                visibleLimit.value = required
                logBase(
                    "iNow",
                    "event=chat_visible_window_grow reason=saved_scroll to=$required " +
                        "saved_idx=$savedScroll capped=${savedScroll + 30 > 500}",
                )
            }
        }
        // Both collectors live in viewModelScope and stop when the ViewModel is cleared.
        viewModelScope.launch { collectRoomMessages(repo, roomId) }
        viewModelScope.launch { watchRoomMessages(roomId, repo) }
    }

    /** Скрыть разделитель непрочитанных и заморозить якорь. */
    fun dismissUnreadDivider() {
        // The anchor is frozen even when the divider is already hidden.
        freezeUnreadAnchor("dismissed")
        val s = _uiState.value
        if (s.firstUnreadMessageId == null) return
        _uiState.value = s.copy(firstUnreadMessageId = null, unreadCount = 0)
    }

    /** UI-сигнал: пользователь активно проскроллил ленту («тронул чат»). */
    fun markUserScrolledChat() {
        freezeUnreadAnchor("user_scroll")
    }

    private fun freezeUnreadAnchor(reason: String) {
        // Freezing happens once, and only the first reason is logged.
        if (unreadAnchorFrozen) return
        unreadAnchorFrozen = true
        logBase("i", "event=unread_anchor_frozen open_id=$openId reason=$reason")
    }
}
